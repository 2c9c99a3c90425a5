package host;

import android.content.Context;

import com.pelnenex.flutter_oss.FlutterOssPluginTest;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import io.flutter.plugin.common.MethodChannel;


import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import oss.OssServer;
import wxapi.WXEntryActivityTest;

/**
 * The example: plays the hosts' part (the Flutter engine's Dart side, the WeChat app, Android) and prints what the
 * app's code answers. Run it with `mvn -B test -Dtest=HostExample`; the default test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void flutterOss() throws Exception {
        DartSide dart = new DartSide("plugins.flutter.io/flutter_oss");
        try (OssServer oss = new OssServer("photos")) {
            System.out.println("OSS service stand-in at " + oss.endPoint() + ", bucket photos");
            System.out.println("OSS init -> " + FlutterOssPluginTest.attachAndInit(dart, app, oss.endPoint(), "photos"));
            System.out.println("OSS getPlatformVersion -> " + dart.call("getPlatformVersion", null));
            File local = new File(app.getCacheDir(), "photo.jpg");
            Files.write(local.toPath(), "pretend JPEG bytes".getBytes());
            System.out.println("OSS uploadFile " + local + " -> "
                    + dart.call("uploadFile", FlutterOssPluginTest.object("album/photo.jpg", local)));
            File copy = new File(app.getCacheDir(), "copy.jpg");
            System.out.println("OSS downloadFile -> " + dart.call("downloadFile", FlutterOssPluginTest.object("album/photo.jpg", copy)));
            DartSide.waitFor(() -> dart.received("downloadSuccess") || dart.received("downloadFailure"));
            dart.events.forEach(call -> System.out.println("OSS event " + call.method + " " + call.arguments));
            System.out.println("OSS downloaded bytes equal uploaded: "
                    + Arrays.equals(Files.readAllBytes(local.toPath()), Files.readAllBytes(copy.toPath())));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void weChatResponses() throws Exception {
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "auth-code-1";
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = -2;
        share.errStr = "user cancelled";
        Map<String, BaseResp> responses = new LinkedHashMap<>();
        responses.put("auth", auth);
        responses.put("refused share", share);
        responses.put("pay", new PayResp());
        for (Object[] flavour : WXEntryActivityTest.flavours()) {
            for (Map.Entry<String, BaseResp> response : responses.entrySet()) {
                DartSide.Answer pending = new DartSide.Answer();
                ((Consumer<MethodChannel.Result>) flavour[1]).accept(pending);
                WeChatApp.answer((String) flavour[0], response.getValue());
                System.out.println("WeChat " + response.getKey() + " to " + flavour[0] + " -> pending call got " + pending.text);
            }
        }
    }
}
