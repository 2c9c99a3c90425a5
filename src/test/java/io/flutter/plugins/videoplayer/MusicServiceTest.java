/*
 * Checks MusicService's player notification by binding the service under Robolectric, reading
 * notification id 1 back from the shadow NotificationManager and inflating its RemoteViews into
 * real views. Button clicks and MusicReceiver broadcasts are observed as NotificationEvent types
 * gathered through the default EventBus: last, pause, next and close show up as 0, 1, 2 and 3.
 * Each test registers in bindService and unregisters in unregister. The static helpers are
 * package-visible so HostExample can print the same views.
 */
package io.flutter.plugins.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import host.DartSide;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Event types in the order the bus delivered them; each test starts with an empty list.
     */
    private final List<Integer> events = new ArrayList<>();
    private MusicService service;
    private MusicService.MusicBind bind;

    @Subscribe
    public void onEvent(NotificationEvent event) {
        events.add(event.eventType);
    }

    /**
     * A new service and binder for each test, so no notification carries over from an earlier
     * test.
     */
    @Before
    public void bindService() {
        EventBus.getDefault().register(this);
        service = Robolectric.buildService(MusicService.class).create().get();
        bind = (MusicService.MusicBind) service.onBind(new Intent(app, MusicService.class));
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    static NotificationManager notifications(Context app) {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The player notification as the status bar inflates it, or null when there is none. */
    static View shown(Context app) {
        // Id 1 is the one the service posts under; no notification there means null.
        Notification notification = shadowOf(notifications(app)).getNotification(1);
        // apply inflates the layout with every recorded action (texts, images, click intents)
        // applied, much as the status bar does.
        return notification == null ? null : notification.contentView.apply(app, new FrameLayout(app));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int icon(View view, int id) {
        // The shadow records which resource the drawable came from, so icons are compared by their
        // R.mipmap id.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static Bitmap bitmap(View view, int id) {
        // Casts the drawable to BitmapDrawable, so it only works where the view holds a bitmap.
        return ((BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap();
    }

    /** Writes a 20x30 cover image and answers its path. */
    static String cover(Context app) throws Exception {
        File file = new File(app.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored; the file on disk decodes to 20
            // wide and 30 high.
            Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Glide loads the cover on its own threads and answers on the main looper. */
    static void waitForName(Context app, String name) {
        // Inflates afresh on every poll; it needs a posted notification, since shown answers null
        // otherwise, and it gives up quietly after 10 s.
        DartSide.waitFor(() -> text(shown(app), R.id.tv_name).equals(name));
    }

    @Test
    public void startServicePutsUpForegroundNotificationWiredToReceiver() {
        bind.startService();
        // The foreground notification must use the audio_play_notification layout.
        assertEquals(R.layout.audio_play_notification,
                shadowOf(service).getLastForegroundNotification().contentView.getLayoutId());
        View view = shown(app);
        // Before any update the button shows the play icon.
        assertEquals(R.mipmap.little_player_play, icon(view, R.id.img_pause));
        view.findViewById(R.id.img_last).performClick();
        view.findViewById(R.id.img_pause).performClick();
        view.findViewById(R.id.img_next).performClick();
        // The clicks fire their pending intents; running the main looper delivers them, so the
        // receiver posts 0, 1, 2 in click order.
        shadowOf(app.getMainLooper()).idle();
        assertEquals(List.of(0, 1, 2), events);
    }

    @Test
    public void updateMusicNotificationShowsCoverNameAuthorAndPauseIcon() throws Exception {
        bind.startService();
        bind.updateMusicNotification(cover(app), "Song", "Singer", true);
        // The text and icon land together with the cover, so reading them before the name shows up
        // could see the old view.
        waitForName(app, "Song");
        View view = shown(app);
        assertEquals("Singer", text(view, R.id.tv_author));
        assertEquals(R.mipmap.little_player_pause, icon(view, R.id.img_pause));
        // A height of 30 matches the 20x30 cover written above.
        assertEquals(30, bitmap(view, R.id.image).getHeight());
    }

    @Test
    public void updateNotificationSwitchesPlayPauseIcon() {
        bind.startService();
        bind.updateNotification(true);
        assertEquals(R.mipmap.little_player_pause, icon(shown(app), R.id.img_pause));
        bind.updateNotification(false);
        assertEquals(R.mipmap.little_player_play, icon(shown(app), R.id.img_pause));
    }

    @Test
    public void belowApi26UpdateRepostsAndCloseRemovesNotification() {
        // Sets SDK_INT to 25 so the service takes its path for API levels below 26; assertNotSame
        // then shows the update posted a new Notification object.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        bind.startService();
        Notification started = shadowOf(notifications(app)).getNotification(1);
        bind.updateNotification(true);
        assertNotSame(started, shadowOf(notifications(app)).getNotification(1));
        assertEquals(R.mipmap.little_player_pause, icon(shown(app), R.id.img_pause));
        bind.closeService();
        assertNull(shown(app));
    }

    @Test
    public void updateBeforeStartServiceShowsNothing() {
        bind.updateNotification(true);
        // With no prior startService, nothing is posted at all.
        assertTrue(shadowOf(notifications(app)).getAllNotifications().isEmpty());
    }

    @Test
    public void closeServiceRemovesNotificationAndStops() {
        bind.startService();
        bind.closeService();
        assertNull(shown(app));
        // The shadow records stopSelf, so this shows closeService stops the service as well as
        // removing the notification.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void receiverPostsCloseAndIgnoresOtherActions() {
        // Explicit broadcasts reach MusicReceiver directly; close must post 3 and stop must post
        // nothing, so the list holds only 3.
        app.sendBroadcast(new Intent("com.beike.video_player.close").setClass(app, MusicReceiver.class));
        app.sendBroadcast(new Intent("com.beike.video_player.stop").setClass(app, MusicReceiver.class));
        shadowOf(app.getMainLooper()).idle();
        assertEquals(List.of(3), events);
    }

    @Test
    public void notificationTapOpensVideoPlayerActivityThatFinishes() throws Exception {
        bind.startService();
        // send() fires the content intent as a tap would.
        shadowOf(notifications(app)).getNotification(1).contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), opened.getComponent().getClassName());
        // The activity calls finish during create, so it is finishing as soon as create returns.
        assertTrue(Robolectric.buildActivity(VideoPlayerActivity.class, opened).create().get().isFinishing());
    }
}
