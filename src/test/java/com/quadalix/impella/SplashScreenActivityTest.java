/*
 * Checks where the splash screen sends the user, given the stored onboarding flag and auth token.
 * Each routeAfterSplash call starts a fresh splash activity, lets its timer run and reads the
 * activity it started. TinyDB values written here persist across the three checks, so their order
 * matters.
 */
package com.quadalix.impella;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quadalix.impella.avtivitiy.CategorySelectionActivity;
import com.quadalix.impella.avtivitiy.Impella;
import com.quadalix.impella.avtivitiy.OnboardingActivity;
import com.quadalix.impella.avtivitiy.SignInActivity;
import com.quadalix.impella.avtivitiy.SplashScreenActivity;
import com.quadalix.impella.utility.TinyDB;
import com.quadalix.impella.utility.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private String routeAfterSplash() {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // Runs main-looper tasks due within three seconds. If the splash waits longer, no activity
        // has started, getNextStartedActivity gives null and the next line throws
        // NullPointerException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashRoutesByOnboardingAndToken() {
        TinyDB tinyDB = new TinyDB(Impella.getAppContext());
        assertEquals(OnboardingActivity.class.getName(), routeAfterSplash());
        tinyDB.putBoolean(Util.Onboarding_Complete, true);
        assertEquals(SignInActivity.class.getName(), routeAfterSplash());
        tinyDB.putString(Impella.AUTH_TOKEN, "token");
        assertEquals(CategorySelectionActivity.class.getName(), routeAfterSplash());
    }
}
