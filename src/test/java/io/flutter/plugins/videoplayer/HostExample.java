/*
 * Three tests that print instead of assert, each walking one flow: OSS init, upload and download
 * against a local OssServer; WeChat's auth, refused share and pay responses to each app flavour;
 * and the music player notification from start to close. They reuse helpers from
 * FlutterOssPluginTest, WXEntryActivityTest and MusicServiceTest, so each printed run takes the
 * same steps those tests check.
 */
package io.flutter.plugins.videoplayer;

import static io.flutter.plugins.videoplayer.MusicServiceTest.bitmap;
import static io.flutter.plugins.videoplayer.MusicServiceTest.icon;
import static io.flutter.plugins.videoplayer.MusicServiceTest.shown;
import static io.flutter.plugins.videoplayer.MusicServiceTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pelnenex.flutter_oss.FlutterOssPluginTest;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import host.DartSide;
import host.WeChatApp;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        // try-with-resources closes the server even if a step throws.
        try (OssServer oss = new OssServer("photos")) {
            System.out.println("OSS service stand-in at " + oss.endPoint() + ", bucket photos");
            System.out.println("OSS init -> " + FlutterOssPluginTest.attachAndInit(dart, app, oss.endPoint(), "photos"));
            System.out.println("OSS getPlatformVersion -> " + dart.call("getPlatformVersion", null));
            File local = new File(app.getCacheDir(), "photo.jpg");
            Files.write(local.toPath(), "pretend JPEG bytes".getBytes());
            System.out.println("OSS uploadFile " + local + " -> "
                    + dart.call("uploadFile", FlutterOssPluginTest.object("album/photo.jpg", local)));
            File copy = new File(app.getCacheDir(), "copy.jpg");
            // downloadFile answers before the transfer finishes, which is why the next line waits
            // for a terminal event before the events are printed.
            System.out.println("OSS downloadFile -> " + dart.call("downloadFile", FlutterOssPluginTest.object("album/photo.jpg", copy)));
            DartSide.waitFor(() -> dart.received("downloadSuccess") || dart.received("downloadFailure"));
            // Prints every call the plugin sent back, in arrival order, with its arguments.
            dart.events.forEach(call -> System.out.println("OSS event " + call.method + " " + call.arguments));
            // Reads back both files, so it is true only when the download wrote every uploaded
            // byte.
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
        // Going by WXEntryActivityTest's assertions, this prints "error -2 user cancelled" for the
        // pending call.
        share.errCode = -2;
        share.errStr = "user cancelled";
        // LinkedHashMap keeps insertion order, so each flavour's output runs auth, refused share,
        // pay.
        Map<String, BaseResp> responses = new LinkedHashMap<>();
        responses.put("auth", auth);
        responses.put("refused share", share);
        responses.put("pay", new PayResp());
        // Each flavour row holds the app package and that flavour's
        // WXRespHandler::setMethodResult; the cast of flavour[1] is unchecked, hence the
        // suppression.
        for (Object[] flavour : WXEntryActivityTest.flavours()) {
            for (Map.Entry<String, BaseResp> response : responses.entrySet()) {
                // A fresh pending call for each response, set before WeChatApp.answer creates the
                // entry activity; text is read right after answer returns, as WXEntryActivityTest
                // does.
                DartSide.Answer pending = new DartSide.Answer();
                ((Consumer<MethodChannel.Result>) flavour[1]).accept(pending);
                WeChatApp.answer((String) flavour[0], response.getValue());
                System.out.println("WeChat " + response.getKey() + " to " + flavour[0] + " -> pending call got " + pending.text);
            }
        }
    }

    /**
     * EventBus calls this for each NotificationEvent posted while playerNotification has it
     * registered.
     */
    @Subscribe
    public void onEvent(NotificationEvent event) {
        System.out.println("Player EventBus got NotificationEvent " + event.eventType);
    }

    /**
     * Inflates notification id 1 as it stands now; the icon reads "pause" only when the button
     * shows little_player_pause, otherwise "play".
     */
    private void printNotification(String step) {
        View view = shown(app);
        System.out.println("Player after " + step + ": " + (view == null ? "no notification" : "name '"
                + text(view, R.id.tv_name) + "', author '" + text(view, R.id.tv_author) + "', cover "
                + bitmap(view, R.id.image).getWidth() + "x" + bitmap(view, R.id.image).getHeight() + ", "
                + (icon(view, R.id.img_pause) == R.mipmap.little_player_pause ? "pause" : "play") + " icon"));
    }

    @Test
    public void playerNotification() throws Exception {
        EventBus.getDefault().register(this);
        // onBind hands back the MusicBind that drives the notification.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        MusicService.MusicBind bind = (MusicService.MusicBind) service.onBind(new Intent(app, MusicService.class));
        bind.startService();
        printNotification("startService");
        // cover writes a 20x30 PNG; the name shows up only after Glide loads it, so the print
        // waits for it.
        bind.updateMusicNotification(MusicServiceTest.cover(app), "Morning Song", "The Singer", true);
        MusicServiceTest.waitForName(app, "Morning Song");
        printNotification("updateMusicNotification(cover 20x30, 'Morning Song', 'The Singer', play)");
        bind.updateNotification(false);
        printNotification("updateNotification(false)");
        // Clicks last, pause and next on the inflated view; running the looper delivers them, and
        // onEvent prints their event types.
        for (int button : new int[] {R.id.img_last, R.id.img_pause, R.id.img_next}) {
            shown(app).findViewById(button).performClick();
        }
        shadowOf(app.getMainLooper()).idle();
        // Sending the content intent plays a tap on notification id 1; the intent it starts is
        // then created as a VideoPlayerActivity.
        shadowOf(MusicServiceTest.notifications(app)).getNotification(1).contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("Player tap opens " + opened.getComponent().getClassName() + ", finishing at once: "
                + Robolectric.buildActivity(VideoPlayerActivity.class, opened).create().get().isFinishing());
        bind.closeService();
        printNotification("closeService");
        // The default EventBus is shared across the process, so this instance must leave it or it
        // would keep receiving later events.
        EventBus.getDefault().unregister(this);
    }
}
