/*
 * Reads the backend's business code from every HTTP 200 body and always passes the response on
 * unchanged. Code 10001 empties the stored token, clears the user data and posts a
 * UserStatusUpdateEvent on EventBus. Code 500 shows a short toast. Any other code, and any non-200
 * status, does nothing here.
 */
package com.obratec.helper.common.interceptor;

import com.blankj.utilcode.util.ToastUtils;
import com.obratec.helper.manager.UserManager;
import com.obratec.helper.model.event.UserStatusUpdateEvent;
import com.elderix.libbase.http.interceptor.ServiceExcetpionInterceptor;
import com.elderix.libbase.http.json.JsonUtil;
import com.elderix.libbase.http.model.ApiResult;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class TokenExceptionInterceptor extends ServiceExcetpionInterceptor {
    @Override
    public Response onInterceptor(Interceptor.Chain chain, Request request, Response response, String body) throws IOException {
        if (response.code() == 200) {
            //按照后台约定的code处理
            ApiResult bean = JsonUtil.fromJsonToBean(body, ApiResult.class);
            // An empty body gives no bean, and a body without "code" no code: nothing to act on.
            String code = bean == null || bean.getCode() == null ? "" : bean.getCode();
            // Switching on a null String would throw NullPointerException, which the "" fallback
            // prevents; "" matches no case.
            switch (code) {
                case "10001":
                    // The token is emptied and the user data cleared before the event is posted,
                    // so subscribers already see the logged-out state.
                    UserManager.getInstance().setUserToken("");
                    UserManager.getInstance().clear();
                    EventBus.getDefault().post(new UserStatusUpdateEvent());
                    break;
                case "500":
                    ToastUtils.showShort("系统异常,稍后重试");
                    break;
            }
        }
        // The response is returned even after a 10001 or 500 code; this interceptor only reacts
        // and never alters it.
        return response;
    }

}
