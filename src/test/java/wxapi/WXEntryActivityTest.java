/*
 * For each app flavour, a test parks a DartSide.Answer as that flavour's pending Dart call with
 * WXRespHandler.setMethodResult, has WeChatApp send a response to the flavour's package, and
 * checks the text the call got. The expected answers are success with the auth code, success with
 * an empty value for share and pay, and "error <errCode> <errStr>" when WeChat refuses.
 */
package wxapi;

import static org.junit.Assert.assertEquals;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import host.DartSide;
import host.WeChatApp;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** WeChat's responses through each app flavour's WXEntryActivity. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WXEntryActivityTest {
    private final String appPackage;
    private final Consumer<MethodChannel.Result> setMethodResult;

    /**
     * "{0}" names each run after its package.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> flavours() {
        // Each flavour has its own WXRespHandler, so a call parked through one flavour only gets
        // that flavour's response.
        Consumer<MethodChannel.Result> qlh = com.cyriza.android.qlh.wxapi.WXRespHandler::setMethodResult;
        Consumer<MethodChannel.Result> dev = com.dalrovex.android.dev.wxapi.WXRespHandler::setMethodResult;
        return List.of(new Object[] {"com.cyriza.android.qlh", qlh}, new Object[] {"com.dalrovex.android.dev", dev});
    }

    public WXEntryActivityTest(String appPackage, Consumer<MethodChannel.Result> setMethodResult) {
        this.appPackage = appPackage;
        this.setMethodResult = setMethodResult;
    }

    /** Holds a pending call, lets WeChat answer with resp, and gives what the call received. */
    private String answer(BaseResp resp, int errCode, String errStr) throws Exception {
        DartSide.Answer pending = new DartSide.Answer();
        setMethodResult.accept(pending);
        // Both are set before WeChatApp.answer writes the response into its bundle, so they arrive
        // in the entry activity.
        resp.errCode = errCode;
        resp.errStr = errStr;
        WeChatApp.answer(appPackage, resp);
        return pending.text;
    }

    @Test
    public void authAnswersCode() throws Exception {
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "auth-code-1";
        assertEquals("success auth-code-1", answer(auth, 0, null));
    }

    @Test
    public void shareAnswersEmpty() throws Exception {
        assertEquals("success ", answer(new SendMessageToWX.Resp(), 0, null));
    }

    @Test
    public void payThroughPayEntryAnswersEmpty() throws Exception {
        // A PayResp is sent to the WXPayEntryActivity name, which WeChatApp resolves through the
        // manifest alias to WXEntryActivity.
        assertEquals("success ", answer(new PayResp(), 0, null));
    }

    @Test
    public void refusalsAnswerErrCodeAndErrStr() throws Exception {
        // answer parks a fresh pending call each time, so these three checks are independent.
        assertEquals("error -4 auth denied", answer(new SendAuth.Resp(), -4, "auth denied"));
        assertEquals("error -2 user cancelled", answer(new SendMessageToWX.Resp(), -2, "user cancelled"));
        assertEquals("error -1 pay failed", answer(new PayResp(), -1, "pay failed"));
    }
}
