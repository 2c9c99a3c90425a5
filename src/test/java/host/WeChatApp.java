package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the WeChat app: answers an app's request by starting its entry activity with the response, as WeChat does. */
public final class WeChatApp {
    private WeChatApp() {
    }

    public static void answer(String appPackage, BaseResp resp) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = appPackage;
        args.targetClassName = appPackage + (resp instanceof PayResp ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity");
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        // Android resolves the started component, an activity or an alias of one, in the app that declares it: the
        // flavour's package on a device, this test app here.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, intent.getComponent().getClassName()), 0);
        String entry = info.targetActivity != null ? info.targetActivity : info.name;
        Robolectric.buildActivity(Class.forName(entry).asSubclass(Activity.class), intent).create();
    }
}
