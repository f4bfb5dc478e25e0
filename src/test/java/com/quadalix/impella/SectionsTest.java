/*
 * Covers the screens around the resources section: the category tiles, the bottom navigation
 * shared by three activities, WebActivity's back button, and Category2Activity's own drawer, pages
 * and sync. It reuses ContentTest's helpers, so Category2Activity passes through the same download
 * offer, media service run and closing dialog as the main section. Sign-in and the auth token go
 * through the inherited signIn and tinyDB, and the inherited server answers every request.
 */
package com.quadalix.impella;

import static com.quadalix.impella.ContentTest.choose;
import static com.quadalix.impella.ContentTest.childList;
import static com.quadalix.impella.ContentTest.click;
import static com.quadalix.impella.ContentTest.dialogSaying;
import static com.quadalix.impella.ContentTest.downloaded;
import static com.quadalix.impella.ContentTest.drawer;
import static com.quadalix.impella.ContentTest.items;
import static com.quadalix.impella.ContentTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.webkit.WebView;

import com.quadalix.impella.avtivitiy.Category2Activity;
import com.quadalix.impella.avtivitiy.CategorySelectionActivity;
import com.quadalix.impella.avtivitiy.Impella;
import com.quadalix.impella.avtivitiy.ImpellaConnectActivity;
import com.quadalix.impella.avtivitiy.ImpellaMainActivity;
import com.quadalix.impella.avtivitiy.WebActivity;
import com.quadalix.impella.utility.DBHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/**
 * Category selection, the bottom navigation, Impella Connect, WebActivity and the talking with
 * patients section, Category2Activity.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest extends AppTest {

    @Test
    public void tilesOpenTheSectionsAndTrainingVideosOpensTheQsvNode() throws Exception {
        CategorySelectionActivity tiles = Robolectric.setupActivity(CategorySelectionActivity.class);
        tiles.findViewById(R.id.imgv_talking_with_patient).performClick();
        // Each tile starts its own screen. Impella Connect opens its URL string with ACTION_VIEW
        // rather than an app activity.
        assertEquals(Category2Activity.class.getName(), started(tiles));
        tiles.findViewById(R.id.imgv_impella_connect).performClick();
        Intent connect = shadowOf(tiles).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, connect.getAction());
        assertEquals(tiles.getString(R.string.impella_connect_url), connect.getDataString());
        tiles.findViewById(R.id.imgv_impella_resource).performClick();
        assertEquals(ImpellaMainActivity.class.getName(), started(tiles));

        tiles.findViewById(R.id.imgv_training_videos).performClick();
        assertEquals(ImpellaMainActivity.class.getName(), started(tiles));
        ImpellaMainActivity main = downloaded();
        // After the training-videos tap, the downloaded main section shows only Insertion Video in
        // its child list.
        assertEquals(List.of("Insertion Video"), items(childList(main)));
    }

    /**
     * The activity itself is cast to the navigation listener and called directly. Idling 300 ms of
     * main-looper time lets a delayed start run. Every tab, the screen's own included, must start
     * its activity.
     */
    private static void checkTabs(Activity screen, int ownTab) {
        BottomNavigationView navigation = screen.findViewById(R.id.navigation);
        assertTrue(navigation.getMenu().findItem(ownTab).isChecked());
        int[] tabs = {R.id.navigation_impella_resources, R.id.navigation_talking_with_patients, R.id.navigation_impella_connect};
        Class<?>[] screens = {ImpellaMainActivity.class, Category2Activity.class, ImpellaConnectActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            ((BottomNavigationView.OnNavigationItemSelectedListener) screen).onNavigationItemSelected(navigation.getMenu().findItem(tabs[i]));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals(screens[i].getName(), started(screen));
        }
    }

    @Test
    public void bottomNavigationOpensEachTabFromEachScreen() throws Exception {
        checkTabs(Robolectric.setupActivity(ImpellaMainActivity.class), R.id.navigation_impella_resources);
        checkTabs(Robolectric.setupActivity(Category2Activity.class), R.id.navigation_talking_with_patients);
        ImpellaConnectActivity connect = Robolectric.setupActivity(ImpellaConnectActivity.class);
        checkTabs(connect, R.id.navigation_impella_connect);
        WebView web = connect.findViewById(R.id.impella_connect_webView);
        // The Connect screen loads the same URL string into its WebView.
        assertEquals(connect.getString(R.string.impella_connect_url), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void webActivityBackWalksItsHistoryThenCloses() {
        WebActivity page = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", "http://localhost:8089/connect")).setup().get();
        WebView web = page.findViewById(R.id.go_to_quadalix_webView);
        // The page named in the url extra loads on start.
        assertEquals("http://localhost:8089/connect", shadowOf(web).getLastLoadedUrl());
        // Seeds the first history entry, so that after the second page the first back press has a
        // page to return to.
        shadowOf(web).pushEntryToHistory("http://localhost:8089/connect");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8089/media/pump.png");
        // A link followed inside WebActivity loads in the same WebView.
        assertEquals("http://localhost:8089/media/pump.png", shadowOf(web).getLastLoadedUrl());
        // a real WebView records each page it shows; the shadow leaves that to its host
        shadowOf(web).pushEntryToHistory("http://localhost:8089/media/pump.png");
        page.findViewById(R.id.web_back).performClick();
        // Back steps through the history while there is any, and only then finishes the activity.
        assertFalse(page.isFinishing());
        page.findViewById(R.id.web_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void talkingWithPatientsBrowsesItsOwnContentAndSyncs() throws Exception {
        signIn("doctor@example.com", "heart123");
        ActivityController<Category2Activity> controller = downloaded(Robolectric.buildActivity(Category2Activity.class));
        Category2Activity section = controller.get();
        // This section has its own drawer with two rows, separate from the main section's.
        assertEquals(List.of("Talking Points", "Patient Brochures"), items(drawer(section)));
        choose(drawer(section), "Talking Points");
        assertEquals(List.of("Explaining the Pump"), items(childList(section)));
        choose(childList(section), "Explaining the Pump");
        assertTrue(screen(section).contains("How to explain the pump to patients."));
        click(section.findViewById(R.id.next_textView));
        assertTrue(screen(section).contains("Answering common questions."));
        click(section.findViewById(R.id.menu_selector));
        assertEquals(List.of("Explaining the Pump"), items(childList(section)));

        RoboMenu menu = new RoboMenu(section);
        section.onCreateOptionsMenu(menu);
        // Both menu callbacks run before the title is read.
        section.onPrepareOptionsMenu(menu);
        assertEquals("doctor@example.com", menu.findItem(R.id.action_logged_in_as).getTitle().toString());
        section.onOptionsItemSelected(menu.findItem(R.id.action_synchronize));
        click(dialogSaying("No new data to fetch."), AlertDialog.BUTTON_NEUTRAL);
        click(dialogSaying("Sync Data Successful."), AlertDialog.BUTTON_NEUTRAL);

        // a pull that the server refuses
        String token = tinyDB.getString(Impella.AUTH_TOKEN);
        section.onOptionsItemSelected(menu.findItem(R.id.action_synchronize));
        AlertDialog noNewData = dialogSaying("No new data to fetch.");
        tinyDB.putString(Impella.AUTH_TOKEN, "revoked");
        click(noNewData, AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // a sync that ends after the user has left the screen; the stand-in answers one call at a
        // time, so holding it keeps the pull waiting until then
        tinyDB.putString(Impella.AUTH_TOKEN, token);
        section.onOptionsItemSelected(menu.findItem(R.id.action_synchronize));
        AlertDialog again = dialogSaying("No new data to fetch.");
        synchronized (server) {
            click(again, AlertDialog.BUTTON_NEUTRAL);
            // The pull is held on the server's monitor while the activity is paused, stopped and
            // has its state saved, so the sync ends after the user has left. The success dialog
            // must still appear.
            controller.pause().stop().saveInstanceState(new Bundle());
        }
        dialogSaying("Sync Data Successful.");
    }
}
