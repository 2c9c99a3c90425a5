/*
 * Turns notification button broadcasts into NotificationEvent posts on the default EventBus. The
 * last, play, next and close actions map to event types 0, 1, 2 and 3.
 */
package io.flutter.plugins.videoplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

public class MusicReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MusicReceiver", "onReceive: " + intent.getAction());
        // Any other action posts nothing. The action strings must match the ones
        // MusicService.startForeground sets on its PendingIntents.
        switch (intent.getAction()) {
            case "com.beike.video_player.last":
                Log.d("VideoPlayer", "onReceive: last");
                // These type numbers are the only data the event carries, so anything reading
                // eventType must use the same 0 to 3 mapping.
                EventBus.getDefault().post(new NotificationEvent(0));
                break;
            case "com.beike.video_player.play":
                Log.d("VideoPlayer", "onReceive: play");
                EventBus.getDefault().post(new NotificationEvent(1));
                break;
            case "com.beike.video_player.next":
                Log.d("VideoPlayer", "onReceive: next");
                EventBus.getDefault().post(new NotificationEvent(2));
                break;
            case "com.beike.video_player.close":
                Log.d("VideoPlayer", "onReceive: close");
                EventBus.getDefault().post(new NotificationEvent(3));
                break;
        }
    }
}
