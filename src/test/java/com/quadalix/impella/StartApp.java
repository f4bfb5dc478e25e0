package com.quadalix.impella;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.quadalix.impella.avtivitiy.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.ImpellaServer;

/**
 * Starts the app as its host would (README: mvn test -Dtest=StartApp): the server stand-in, then
 * the launcher activity, past the splash to the screen it leads to, which is printed and saved as
 * target/start-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The data file comes from the system property "data", e.g. -Ddata=path, and otherwise
        // from a path relative to the working directory.
        ImpellaServer server = new ImpellaServer(new File(System.getProperty("data", "stubs/data/content.json"))).start();
        try {
            Activity splash = Robolectric.setupActivity(SplashScreenActivity.class);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            Intent next = shadowOf(splash).getNextStartedActivity();
            // Builds the activity from the very intent the splash sent, so its extras reach it.
            // asSubclass throws ClassCastException if the named class is not an Activity.
            Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            // Runs work posted during setup so the screen is settled before it is drawn.
            shadowOf(Looper.getMainLooper()).idle();
            View view = shown.getWindow().getDecorView();
            // createBitmap throws if the laid-out decor view has zero width or height. NATIVE
            // graphics mode is what makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // Relative to the working directory. FileOutputStream throws FileNotFoundException if
            // target does not exist.
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen shown: " + shown.getClass().getSimpleName() + ", screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
