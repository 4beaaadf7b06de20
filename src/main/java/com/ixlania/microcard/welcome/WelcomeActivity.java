/*
 * Splash screen that reads the saved readiness flag, then after 2.5 seconds opens MainActivity
 * with that flag as the isAllInfoReady extra and finishes itself.
 */
package com.ixlania.microcard.welcome;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.ixlania.microcard.MainActivity;
import com.ixlania.microcard.R;

import static com.ixlania.microcard.util.Constants.PREFS_ALL_INFO_READY;
import static com.ixlania.microcard.util.Constants.is_ready;

public class WelcomeActivity extends Activity {

    private boolean isAllInfoReady = false;
    /**
     * Created while the activity is constructed on the main thread, so the delayed task runs on
     * the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        SharedPreferences preferences = getSharedPreferences(
                PREFS_ALL_INFO_READY,
                MODE_PRIVATE);
        // Read once at creation, so a flag saved during the delay is not seen; a missing entry
        // counts as not ready.
        isAllInfoReady = preferences.getBoolean(is_ready, false);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                intent.putExtra("isAllInfoReady", isAllInfoReady);
                startActivity(intent);
                // Finishing removes the splash screen from the back stack.
                WelcomeActivity.this.finish();
            }
        }, 2500);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //离开欢迎页后不再打开主界面
        handler.removeCallbacksAndMessages(null);
    }
}
