package io.flutter.plugins.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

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

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Integer> events = new ArrayList<>();
    private MusicService service;
    private MusicService.MusicBind bind;

    @Subscribe
    public void onEvent(NotificationEvent event) {
        events.add(event.eventType);
    }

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

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The player notification as the status bar inflates it. */
    private View shown() {
        return shadowOf(notifications()).getNotification(1).contentView.apply(app, new FrameLayout(app));
    }

    private int icon(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startServicePutsUpForegroundNotificationWiredToReceiver() {
        bind.startService();
        assertEquals(R.layout.audio_play_notification,
                shadowOf(service).getLastForegroundNotification().contentView.getLayoutId());
        View view = shown();
        assertEquals(R.mipmap.little_player_play, icon(view, R.id.img_pause));
        view.findViewById(R.id.img_last).performClick();
        view.findViewById(R.id.img_pause).performClick();
        view.findViewById(R.id.img_next).performClick();
        shadowOf(app.getMainLooper()).idle();
        assertEquals(List.of(0, 1, 2), events);
    }
}
