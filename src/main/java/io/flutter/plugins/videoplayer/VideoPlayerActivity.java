/*
 * Finishes inside onCreate, so as the notification's tap target it shows no screen of its own.
 */
package io.flutter.plugins.videoplayer;

import android.app.Activity;
import android.os.Bundle;

public class VideoPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
