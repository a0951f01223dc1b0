package com.fenmeno.cateyesync;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

public class DelaySplashActivity extends AppCompatActivity {

    private static final int SPLASH_TIME = 3000; // スプラッシュ画面を表示する時間(ミリ秒)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delay_splash);

        // After SPLASH_TIME, 3000 ms, MainActivity opens and the splash finishes, so Back from
        // MainActivity does not return here. A splash destroyed meanwhile (rotated) leaves this to
        // the one that replaced it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) return;
                // スプラッシュ画面が表示された後に実行したい処理

                Intent intent = new Intent(DelaySplashActivity.this, MainActivity.class);
                startActivity(intent);

                finish();

            }
        }, SPLASH_TIME);

    }

    /**
     * Back returns false without calling the superclass, so Activity's own Back handling never
     * starts and the splash is not closed by the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
