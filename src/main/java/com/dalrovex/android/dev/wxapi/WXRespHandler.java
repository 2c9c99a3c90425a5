/*
 * Passes WeChat SDK responses back to Flutter as the reply to a pending MethodChannel call.
 * setMethodResult stores the Result in a static field, and handleResponse later picks a handler by
 * the response's runtime type. Each handler answers that one stored Result with success or error.
 * setMethodResult must therefore run before the response arrives.
 */
package com.dalrovex.android.dev.wxapi;

import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import io.flutter.plugin.common.MethodChannel;

public class WXRespHandler {
    /**
     * Shared by all three handlers and replaced on each setMethodResult call. The handlers use it
     * without a null check.
     */
    private static MethodChannel.Result result;

    public static void setMethodResult(MethodChannel.Result result){
        WXRespHandler.result = result;
    }

    /**
     * A response of any other type matches none of the branches and leaves the stored Result
     * unanswered.
     */
    public static void handleResponse(BaseResp resp){
        if(resp instanceof SendAuth.Resp){
            handleAuthResponse((SendAuth.Resp) resp);
        }else if(resp instanceof SendMessageToWX.Resp){
            handleShareResponse((SendMessageToWX.Resp) resp);
        }else if(resp instanceof PayResp){
            handlePayResponse((PayResp) resp);
        }
    }

    private static void handleAuthResponse(SendAuth.Resp resp){
        if(resp.errCode == BaseResp.ErrCode.ERR_OK){
            // A successful login replies with the authorization code the SDK returned.
            result.success(resp.code);
        }else{
            // ERR_OK (0) means success. Any other code becomes a Flutter error whose code is that
            // number as a string, for example -2 gives "-2".
            result.error(""+resp.errCode,resp.errStr,null);
        }
    }

    private static void handleShareResponse(SendMessageToWX.Resp resp){
        if(resp.errCode == BaseResp.ErrCode.ERR_OK){
            // A successful share carries no data back, so the reply is an empty string.
            result.success("");
        }else{
            result.error(""+resp.errCode,resp.errStr,null);
        }
    }
    private static void handlePayResponse(PayResp resp){
        // Pay uses the same error mapping as login and share, but it also logs which way the
        // payment went.
        if(resp.errCode == BaseResp.ErrCode.ERR_OK){
            Log.d("WXRespHandler", "handlePayResponse: 支付成功");
            result.success("");
        }else{
            Log.d("WXRespHandler", "handlePayResponse: 支付失败");
            result.error(""+resp.errCode,resp.errStr,null);
        }
    }
}
