package com.quadalix.impella.avtivitiy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.quadalix.impella.R;
import com.quadalix.impella.utility.TinyDB;
import com.quadalix.impella.utility.Util;

/**
 * Waits 3000 ms, then routes the user. Unfinished onboarding goes to onboarding. An empty auth
 * token goes to sign-in. Otherwise the user goes to category selection.
 */
public class SplashScreenActivity extends Activity {

    // Splash screen timer
    private static int SPLASH_TIME_OUT = 3000;
    TinyDB tinydb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        tinydb = new TinyDB(this);



        // Nothing removes this callback; once the user has backed out of the splash it opens
        // nothing.
        new Handler().postDelayed(new Runnable() {

            /*
             * Showing splash screen with a timer.
             */

            @Override
            public void run() {
                // This method will be executed once the timer is over
                if (isFinishing()) return;
                if(!tinydb.getBoolean(Util.Onboarding_Complete)){
                    // go on boarding activity if intro screen not seen before.
                    Intent i = new Intent(SplashScreenActivity.this,OnboardingActivity.class);
                    startActivity(i);
                }
                else if (tinydb.getString(Impella.AUTH_TOKEN).equals("")){
                    // move to sign in activity if sign in in not done before
                    Intent i = new Intent(SplashScreenActivity.this, SignInActivity.class);
                    startActivity(i);
                }
                else{
                    // move to category selection screen if sign in is already done
                    startActivity(new Intent(SplashScreenActivity.this,CategorySelectionActivity.class));
                }
                // close this activity
                finish();
            }
        }, SPLASH_TIME_OUT);
    }
}
