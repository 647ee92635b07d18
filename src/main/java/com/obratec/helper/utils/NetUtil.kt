/*
 * Builds parameter maps for the app's HTTP calls and sends them through PPHttp. Each request
 * starts from the same device and app fields, added by addCommonParams or returned fresh by
 * basicMap, adds its own fields, and signs the whole map last with YBUtils.signAfterMd5. Version
 * and user-info calls are GETs that also send the XX-Device-Type header; the scene, effect and
 * barrage lists are plain GETs, and barrage add, edit and delete are POSTs. Each call passes the
 * lifecycle transformer and callback on to PPHttp.
 */
package com.obratec.helper.utils

import android.os.Build

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.obratec.helper.BuildConfig
import com.obratec.helper.common.HttpReqUrl
import com.obratec.helper.common.YBUtils
import com.obratec.helper.common.httputil.EduHttpCallBack
import com.obratec.helper.model.VersionData
import com.obratec.helper.model.YYBarrageModel
import com.obratec.helper.model.YYEffectModel
import com.elderix.libbase.http.PPHttp
import com.elderix.libbase.http.callback.IHttpCallBack
import com.trello.rxlifecycle3.LifecycleTransformer

object NetUtil {
    /**
     * Sent as client_type in every map, while deviceType goes only into the XX-Device-Type header
     * of checkVersion and getUserInfo.
     */
    const val clientType = "keyboard"
    const val deviceType = "keyboard"


    /**
     * Overwrites any of these keys already present; ts is Unix time in seconds, and nonce and ts
     * are new on each call.
     */
    fun MutableMap<String, String>.addCommonParams(isSign: Boolean = false) {
        this["phonemodel"] = Build.MODEL
        this["nonce"] = YBUtils.getRandomString()
        this["uuid"] = DeviceUtils.getUniqueDeviceId()
        this["ts"] = (System.currentTimeMillis() / 1000).toString()
        this["client_type"] = clientType
        this["channel_num"] = BuildConfig.CHANNEL
        this["version"] = AppUtils.getAppVersionCode().toString()
        if (isSign) {
            // The signature covers the map as it stands, so entries added after this call are not
            // signed.
            this["sign"] = YBUtils.signAfterMd5(this)
        }
    }

    /**
     * Same fields as addCommonParams but unsigned, so callers add their own fields first and then
     * sign; each call returns a new map.
     */
    fun basicMap(): HashMap<String, String> {
        val params = HashMap<String, String>()
        params["channel_num"] = BuildConfig.CHANNEL
        params["version"] = AppUtils.getAppVersionCode().toString()
        params["nonce"] = YBUtils.getRandomString()
        params["phonemodel"] = Build.MODEL
        params["uuid"] = DeviceUtils.getUniqueDeviceId()
        params["ts"] = (System.currentTimeMillis() / 1000).toString()
        params["client_type"] = clientType
        return params
    }


    fun checkVersion(
        lifecycle: LifecycleTransformer<Any>,
        callBack: EduHttpCallBack<VersionData>
    ) {
        val params: MutableMap<String, String> = HashMap()
        // Only the common fields are signed here, since this request adds no others.
        params.addCommonParams(true)

        PPHttp.get(HttpReqUrl.APP_UPGRADE)
            .header("XX-Device-Type", deviceType)
            .params(params)
            .lifeCycle(lifecycle)
            .execute(callBack)
    }


    /**
     * Same signed fields and header as checkVersion, but the lifecycle may be null.
     */
    fun <T> getUserInfo(lifecycle: LifecycleTransformer<Any>?, callBack: IHttpCallBack<T>) {
        val params: MutableMap<String, String> = HashMap()
        params.addCommonParams(true)

        PPHttp.get(HttpReqUrl.USER_INFO)
            .header("XX-Device-Type", deviceType)
            .params(params)
            .lifeCycle(lifecycle)
            .execute(callBack)
    }


    /**
     * page and limit go in before signing, so both are covered; getEffectList and getBarrageList
     * build their maps the same way.
     */
    fun getSceneList(
        page: Int,
        limit: Int = 30,
        lifecycle: LifecycleTransformer<Any>?,
        callBack: EduHttpCallBack<String>

    ) {
        val map = basicMap()
        map["page"] = page.toString()
        map["limit"] = limit.toString()
        map["sign"] = YBUtils.signAfterMd5(map)

        PPHttp.get(HttpReqUrl.Template_List)
            .params(map)
            .lifeCycle(lifecycle)
            .execute(callBack)
    }

    fun getEffectList(
        page: Int,
        limit: Int = 30,
        lifecycle: LifecycleTransformer<Any>?,
        callBack: EduHttpCallBack<List<YYEffectModel>>

    ) {
        val map = basicMap()
        map["page"] = page.toString()
        map["limit"] = limit.toString()
        map["sign"] = YBUtils.signAfterMd5(map)

        PPHttp.get(HttpReqUrl.Collect_EffectList)
            .params(map)
            .lifeCycle(lifecycle)
            .execute(callBack)
    }

    fun getBarrageList(
        page: Int,
        limit: Int = 30,
        lifecycle: LifecycleTransformer<Any>?,
        callBack: EduHttpCallBack<List<YYBarrageModel>>

    ) {
        val map = basicMap()
        map["page"] = page.toString()
        map["limit"] = limit.toString()
        map["sign"] = YBUtils.signAfterMd5(map)

        PPHttp.get(HttpReqUrl.Barrage_List)
            .params(map)
            .lifeCycle(lifecycle)
            .execute(callBack)
    }

    /**
     * Content and duration are signed together with the common fields and sent by POST.
     */
    fun <T> addBarrage(
        content: String,
        duration: Int,
        lifecycle: LifecycleTransformer<Any>?,
        callBack: IHttpCallBack<T>
    ) {
        val map = basicMap()
        map["content"] = content
        map["duration"] = duration.toString()
        map["sign"] = YBUtils.signAfterMd5(map)

        PPHttp.post(HttpReqUrl.Add_Barrage)
            .params(map)
            .lifeCycle(lifecycle)
            .execute(callBack)
    }

    /**
     * id is signed along with the new content and duration.
     */
    fun <T> editBarrage(
        id: Int,
        content: String,
        duration: Int,
        lifecycle: LifecycleTransformer<Any>?,
        callBack: IHttpCallBack<T>
    ) {
        val map = basicMap()
        map["id"] = id.toString()
        map["content"] = content
        map["duration"] = duration.toString()
        map["sign"] = YBUtils.signAfterMd5(map)

        PPHttp.post(HttpReqUrl.Edit_Barrage)
            .params(map)
            .lifeCycle(lifecycle)
            .execute(callBack)
    }

    /**
     * Only id is added before signing.
     */
    fun <T> deleteBarrage(
        id: Int,
        lifecycle: LifecycleTransformer<Any>?,
        callBack: IHttpCallBack<T>
    ) {
        val map = basicMap()
        map["id"] = id.toString()
        map["sign"] = YBUtils.signAfterMd5(map)

        PPHttp.post(HttpReqUrl.Delete_Barrage)
            .params(map)
            .lifeCycle(lifecycle)
            .execute(callBack)
    }

}
