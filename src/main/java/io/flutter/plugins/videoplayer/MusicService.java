/*
 * Keeps a foreground notification with a custom layout showing cover art, title, author and last,
 * play/pause and next buttons. A client binds to get a MusicBind and calls startService to build
 * the notification and go foreground. It then calls the update methods to refresh the
 * notification, and closeService removes it and stops the service. The buttons send broadcasts to
 * MusicReceiver, and tapping the notification opens VideoPlayerActivity.
 */
package io.flutter.plugins.videoplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class MusicService extends Service {
    /**
     * Kept after startForeground so the update methods can rebuild the notification. It is null
     * before that, and then those methods return early.
     */
    private NotificationCompat.Builder builder;
    /**
     * Assigned in both branches of startForeground. closeService and both update methods test it
     * for null before using it.
     */
    private NotificationManager notificationManager;
    /**
     * startForeground, notify and cancel all use this id, so each update replaces the shown
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    public class MusicBind extends Binder {
        public void startService() {
            startForeground();
        }

        public void updateMusicNotification(String imgUrl, final String musicName, final String author, final boolean play) {
            // Nothing changes until Glide delivers the bitmap. If the load fails, onResourceReady
            // is not called and the title, author and icon are not updated either.
            Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(imgUrl)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            updateContentView(resource, musicName, author, play);
                        }
                    });
        }

        public void updateNotification(boolean play) {
            updateContentView(play);
        }

        /**
         * notificationManager is null until startService, so then only stopSelf runs.
         */
        public void closeService() {
            if (notificationManager != null) {
                stopForeground(true);
                notificationManager.cancel(NOTIFICATION_ID);
            }
            stopSelf();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MusicBind();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopForeground(true) also removes the notification when the service is destroyed without
        // a closeService call.
        stopForeground(true);
    }

    private void startForeground() {
        /**
         * 点击通知栏消息时执行的意图
         */
        Intent intentForeground = new Intent(getApplicationContext(), VideoPlayerActivity.class);
        // Tapping the notification body launches VideoPlayerActivity through this PendingIntent.
        PendingIntent pendingActivityForeground = PendingIntent.getActivity(getApplicationContext(), 0, intentForeground, PendingIntent.FLAG_UPDATE_CURRENT);

        /**
         * 让RemoteView解析自定义的xml文件
         */
        String name = getApplication().getPackageName();
        Log.d("", "startForeground: name: " + name);
        // The layout is inflated from this app's package, so every view id set below must exist in
        // audio_play_notification.
        RemoteViews contentViewForeGround = new RemoteViews(name, R.layout.audio_play_notification);

        /**
         * 设置专辑图片
         */
        contentViewForeGround.setImageViewBitmap(R.id.image, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        /**
         * 设置专辑名字
         */
        contentViewForeGround.setTextViewText(R.id.tv_name, "");
        /**
         * 设置歌手名字
         */
        contentViewForeGround.setTextViewText(R.id.tv_author, "");


        /**
         * 设置图片按钮，点击暂停
         */
        contentViewForeGround.setImageViewResource(R.id.img_pause, R.mipmap.little_player_play);
        Intent lastIntent = new Intent(getApplicationContext(), MusicReceiver.class);
        lastIntent.setAction("com.beike.video_player.last");
        // All three broadcast PendingIntents use request code 0. They stay separate because their
        // actions differ, and FLAG_UPDATE_CURRENT only refreshes a PendingIntent whose intent
        // matches.
        PendingIntent lastPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, lastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentViewForeGround.setOnClickPendingIntent(R.id.img_last, lastPendingIntent);

        Intent nextIntent = new Intent(getApplicationContext(), MusicReceiver.class);
        nextIntent.setAction("com.beike.video_player.next");
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentViewForeGround.setOnClickPendingIntent(R.id.img_next, nextPendingIntent);

        Intent pauseIntent = new Intent(getApplicationContext(), MusicReceiver.class);
        pauseIntent.setAction("com.beike.video_player.play");
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentViewForeGround.setOnClickPendingIntent(R.id.img_pause, pausePendingIntent);

        // From Android O on, a channel must be registered before posting. The older branch uses
        // the builder constructor that takes no channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = createNotificationChannel();
            builder = new NotificationCompat.Builder(getApplicationContext(), channel.getId())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("红绿三点伴")
                    .setContentText("内容")
                    .setAutoCancel(false)
                    .setContentIntent(pendingActivityForeground)
                    .setCustomBigContentView(contentViewForeGround)//设置展开后的布局
                    .setCustomContentView(contentViewForeGround)//设置折叠后的布局
                    .setVibrate(new long[]{0})// 设置震动时间
                    .setSound(null)// 设置消息铃声
                    .setLights(0, 0, 0)// 设置指示灯
                    .setContent(contentViewForeGround);
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        } else {
            builder =
                    new NotificationCompat.Builder(getApplicationContext())
                            .setAutoCancel(false)
                            .setContentIntent(pendingActivityForeground)
                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                            .setContent(contentViewForeGround);
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        startForeground(NOTIFICATION_ID, builder.build());
    }

    private NotificationChannel createNotificationChannel() {
        String channelId = "com.beike.three_point";
        String channelName = "播放器";
        // Minimum importance, with lights, vibration and badge off, keeps the player notification
        // from alerting the user.
        int importance = NotificationManager.IMPORTANCE_MIN;
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription("三点伴通知栏播放器");
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        return channel;
    }

    private void updateContentView(Bitmap resource, String musicName, String author, boolean play) {
        if (builder == null) {
            Log.d("", "updateMusicNotification: builder == null");
            return;
        }
        // The edits go to the contentView of built notifications, and a final build is then posted
        // under NOTIFICATION_ID to replace the one shown.
        builder.build().contentView.setImageViewBitmap(R.id.image, resource);
        builder.build().contentView.setTextViewText(R.id.tv_name, musicName);
        builder.build().contentView.setTextViewText(R.id.tv_author, author);
        // When play is true the button shows the pause icon; when false it shows the play icon.
        if (play) {
            builder.build().contentView.setImageViewResource(R.id.img_pause, R.mipmap.little_player_pause);
        } else {
            builder.build().contentView.setImageViewResource(R.id.img_pause, R.mipmap.little_player_play);
        }
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    private void updateContentView(boolean play) {
        // Does the same as the four-argument version, but changes only the play/pause icon and
        // leaves image and text as they were.
        if (builder == null) {
            Log.d("", "updateNotification: builder == null");
            return;
        }
        if (play) {
            builder.build().contentView.setImageViewResource(R.id.img_pause, R.mipmap.little_player_pause);
        } else {
            builder.build().contentView.setImageViewResource(R.id.img_pause, R.mipmap.little_player_play);
        }
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }
}
