/*
 * Holds the web service address and the request paths the app calls. BASE_URL is read from the
 * system property "helper.web.url", with a fixed host as the fallback. The two protocol page URLs
 * are built from BASE_URL only once, when the object is first used, so a later change to BASE_URL
 * leaves them on the old host. The slash-prefixed constants carry no host.
 */
package com.obratec.helper.common

object HttpReqUrl {

    var BASE_URL = System.getProperty("helper.web.url", "https://www.api.example")

    var USER_PROTOCOL = "$BASE_URL/portal/keyboard/app_user_protocol"
    var PRIVACY_PROTOCOL = "$BASE_URL/portal/keyboard/app_privacy_protocol"

    /**
     * This is a full address that ends in "mode=", so a caller appends the mode value; unlike the
     * protocol pages, it does not use BASE_URL.
     */
    const val OPEN_DEVELOPER_MODE = "https://www.tutorial.example/qsyb/#/pages/tutorial/open_developer_mode?mode="
    const val LOGIN_OUT = "/api/user/logout"
    const val USER_INFO = "/api/user/user_info"
    const val LOGIN_BY_PSD = "/api/user/login"
    const val FAST_LOGIN = "/api/user/fast_login"
    const val SEND_SMS_CODE = "/api/user/send_sms"

    const val External_SoundList = "/api/user/mix_white_list"
    const val Collect_EffectList = "/api/keyboard/special_efficacy_favorites_list"
    const val Barrage_List = "/api/keyboard/danmu_template_list"  //弹幕配置列表
    const val Add_Barrage = "/api/keyboard/danmu_template_add"    //添加弹幕
    const val Edit_Barrage = "/api/keyboard/danmu_template_edit"  //编辑弹幕
    const val Delete_Barrage = "/api/keyboard/danmu_template_del" //删除弹幕

    const val APP_UPGRADE = "/api/keyboard/upgrade"  //app升级
    const val HOME_WLOG= "/api/home/wlog.html"//写入日志
    const val APP_SETTINGS = "/api/keyboard/settings.html"
    const val USER_DEL = "/api/keyboard/del"//删除账户

    const val Template_List = "/api/keyboard/user_template_list"
    const val FORGET_PSD = "/api/keyboard/forget_password"

}
