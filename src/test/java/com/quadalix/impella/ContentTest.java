/*
 * Drives ImpellaMainActivity under Robolectric through the first download, the update check,
 * browsing, search, favourites, playlists, recreation and sync. Results are checked in dialogs,
 * started intents, WebView data and the DBHandler database. The static helpers at the top wrap the
 * step each test repeats: act on a view or dialog, idle the main looper so posted work runs, then
 * read the latest dialog or the adapter rows. downloaded() chains activity setup, the download
 * offer, the media service run and the closing dialog, and most tests start from it. SectionsTest
 * imports these helpers statically. The inherited server, tinyDB and signIn, and the app's private
 * directory and shared preferences, carry state from one step of a test to the next.
 */
package com.quadalix.impella;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quadalix.impella.avtivitiy.ImpellaMainActivity;
import com.quadalix.impella.avtivitiy.SignInActivity;
import com.quadalix.impella.avtivitiy.WebActivity;
import com.quadalix.impella.service.DownloadMediaService;
import com.quadalix.impella.utility.DBHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.ImpellaServer;

/**
 * The content jobs of the resources section, ImpellaMainActivity, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentTest extends AppTest {

    /**
     * Passes waitFor a check on the newest AlertDialog, which must be showing as well as newest,
     * since a dismissed dialog stays the latest until another is built. The message must match
     * exactly; String.valueOf turns a null message into text rather than throwing. The dialog is
     * fetched again after the wait, so a dialog opened in between would be returned instead.
     */
    static AlertDialog dialogSaying(String message) throws InterruptedException {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling the main looper after the click runs whatever the click posted, so the caller sees
     * the dialog, list or screen it leads to. Without the idle, those updates would still be
     * queued. which is one of AlertDialog.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
     */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Same click-then-idle step for plain views such as next, prev, the star and the Done button.
     */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does the host's part for the media download that the content download starts. */
    static void runMediaDownload() throws InterruptedException {
        // Robolectric records the service start but never runs it. This step waits for the
        // request, checks that it targets DownloadMediaService, then builds and starts the service
        // with that same intent, so the media list it carries is used.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadMediaService.class.getName(), intent.getComponent().getClassName());
        ServiceController<DownloadMediaService> service = Robolectric.buildService(DownloadMediaService.class, intent).create();
        // No flags and start id 1, as for a first delivery.
        service.startCommand(0, 1);
        // The service ends its work by stopping itself; destroy comes only after that, so the
        // files are written before the test reads them.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    /**
     * Each row is built fresh from the adapter with a null convertView, so the text comes from the
     * adapter's data rather than from views on screen. The title is the row itself when it is a
     * TextView, else its child_node_name, else its add_content_textView, which covers the drawer,
     * child and add-content lists. A row with none of these throws a NullPointerException.
     */
    static List<String> items(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.child_node_name);
            if (text == null) text = row.findViewById(R.id.add_content_textView);
            titles.add(text.getText().toString());
        }
        return titles;
    }

    /**
     * Fails with the title and the whole list when the title is missing, otherwise clicks its
     * position with a null view and the position as id. indexOf takes the first match, so in the
     * drawer, where Clinical Guides shows up at positions 2 and 4, choose always opens position 2.
     */
    static void choose(ListView list, String title) {
        int position = items(list).indexOf(title);
        assertTrue(title + " in " + items(list), position >= 0);
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView drawer(Activity a) {
        return a.findViewById(R.id.menu_listView);
    }

    static ListView childList(Activity a) {
        return a.findViewById(R.id.child_node_listView);
    }

    /**
     * Gives the HTML last passed to loadDataWithBaseURL, which is how content pages are shown. A
     * page loaded only by URL is not seen here, and if nothing was loaded this way the call
     * throws.
     */
    static String screen(Activity a) {
        WebView web = a.findViewById(R.id.go_to_quadalix_webView);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Builds the activity, runs the first download through it and returns the live instance.
     */
    static <T extends Activity> T downloaded(Class<T> section) throws InterruptedException {
        return downloaded(Robolectric.buildActivity(section)).get();
    }

    /**
     * setup runs create, start, resume and visible, and the activity then offers the download. The
     * positive button starts it, the content reply leads to the media service start that
     * runMediaDownload carries out, and the Data downloaded dialog is closed with its neutral
     * button. The controller is returned so tests can pause or recreate the activity later.
     */
    static <T extends Activity> ActivityController<T> downloaded(ActivityController<T> section) throws InterruptedException {
        section.setup();
        click(dialogSaying("Download Data From Server?"), AlertDialog.BUTTON_POSITIVE);
        runMediaDownload();
        click(dialogSaying("Data downloaded"), AlertDialog.BUTTON_NEUTRAL);
        return section;
    }

    static ImpellaMainActivity downloaded() throws InterruptedException {
        return downloaded(ImpellaMainActivity.class);
    }

    @Test
    public void firstRunDownloadsContentAndMediaThenBuildsTheDrawer() throws Exception {
        // Downloads content and media, checks the drawer and stored files, then follows two drawer
        // rows.
        ImpellaMainActivity main = downloaded();
        List<String> titles = items(drawer(main));
        // Only the first twelve rows are fixed; the rows after them depend on sign-in state.
        // Clinical Guides appears twice.
        assertEquals(List.of("What's New", "Impella Basics", "Clinical Guides", "Quick Skills Videos (QSV)", "Clinical Guides",
                "Get New Content", "Go to Quadalix.com", "Go to CardiogenicShock.com", "Go to HeartRecovery.com",
                "Go to ProtectedPCI.com", "Account", "Help"), titles.subList(0, 12));
        // Media lands in the app's private imageDir under local names, and both an image and a
        // video must be non-empty there.
        File dir = RuntimeEnvironment.getApplication().getDir("imageDir", Context.MODE_PRIVATE);
        assertTrue(new File(dir, "pump.jpg").length() > 0);
        assertTrue(new File(dir, "intro.mp4").length() > 0);
        // a sticky restart after the process was killed brings no intent
        DownloadMediaService restarted = Robolectric.buildService(DownloadMediaService.class).create().get();
        // onStartCommand is called directly with a null intent, and the service must still end by
        // stopping itself.
        restarted.onStartCommand(null, 0, 1);
        waitFor(() -> shadowOf(restarted).isStoppedBySelf());
        DBHandler db = new DBHandler(main);
        // The download also stores the node with id -3 under the name Search.
        assertEquals("Search", db.getNode("-3", false).getName());
        assertEquals(0, db.getAllNodes("1", false, 1).stream().filter(n -> n.getId() == 14).count());

        choose(drawer(main), "Help");
        // Help opens OnboardingActivity, marked as coming from the main screen.
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(com.quadalix.impella.avtivitiy.OnboardingActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getBooleanExtra("isFromMain", false));
        choose(drawer(main), "Go to HeartRecovery.com");
        // External sites open in the activity's own WebView, not in a new activity.
        WebView web = main.findViewById(R.id.go_to_quadalix_webView);
        assertEquals("https://www.heartrecovery.com", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void downloadWithoutAUsableReplyClosesItsDialogAndKeepsTheTimestamp() throws Exception {
        // The download offer is shown but not yet accepted, so the server can be stopped before
        // the request goes out.
        ImpellaMainActivity main = Robolectric.setupActivity(ImpellaMainActivity.class);
        AlertDialog offer = dialogSaying("Download Data From Server?");
        server.stop();
        // With no server, the request fails. The app must close its progress dialog and store
        // neither mediaDownloaded nor a timestamp.
        click(offer, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(tinyDB.getBoolean("mediaDownloaded"));
        assertFalse(main.getSharedPreferences(ImpellaMainActivity.MyPREFERENCES, Context.MODE_PRIVATE).contains("timestamp"));

        // A new server on the same content file. With no timestamp stored, Get New Content finds
        // new data.
        server = new ImpellaServer(new File("stubs/data/content.json")).start();
        choose(drawer(main), "Get New Content");
        offer = dialogSaying("New Data Available");
        // The second attempt reaches a running server but gets the reply answerWithErrorPage sets
        // up. The dialog must close again and mediaDownloaded stay false.
        answerWithErrorPage();
        click(offer, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(tinyDB.getBoolean("mediaDownloaded"));
    }

    @Test
    public void updateCheckReportsNoNewDataNewDataAndAuthorizationChange() throws Exception {
        ImpellaMainActivity main = downloaded();
        choose(drawer(main), "Get New Content");
        // Right after a download, the stored timestamp matches the server's, so the check reports
        // nothing new.
        click(dialogSaying("No new data to fetch."), AlertDialog.BUTTON_NEUTRAL);

        // An older stored timestamp makes the launch below see newer content on the server and
        // offer it; the negative button declines.
        main.getSharedPreferences(ImpellaMainActivity.MyPREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("timestamp", "2026-01-01 00:00:00").commit();
        Robolectric.setupActivity(ImpellaMainActivity.class);
        click(dialogSaying("New Data Available"), AlertDialog.BUTTON_NEGATIVE);

        signIn("doctor@example.com", "heart123");
        // Signing in and then clearing AUTHORIZED, with a later timestamp stored, makes the next
        // launch announce premium access; its drawer then gains My Playlists.
        tinyDB.putBoolean(com.quadalix.impella.avtivitiy.Impella.AUTHORIZED, false);
        main.getSharedPreferences(ImpellaMainActivity.MyPREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("timestamp", "2030-01-01 00:00:00").commit();
        ImpellaMainActivity authorized = Robolectric.setupActivity(ImpellaMainActivity.class);
        click(dialogSaying("You now have access to premium content and advanced features."), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(items(drawer(authorized)).contains("My Playlists"));
    }

    @Test
    public void browsingListsChildrenPagesScreensAndGoesUp() throws Exception {
        ImpellaMainActivity main = downloaded();
        choose(drawer(main), "Impella Basics");
        // The children of Impella Basics, in the order the list shows them.
        assertEquals(List.of("Pump Overview", "Set-up Checklist", "Patient Selection"), items(childList(main)));
        choose(childList(main), "Pump Overview");
        assertTrue(screen(main).contains("The pump at a glance."));
        TextView next = main.findViewById(R.id.next_textView);
        click(next);
        assertTrue(screen(main).contains("Contacts and documents."));
        // Two more presses end on the Flow and purge settings page, and one prev press brings back
        // Contacts and documents.
        click(next);
        click(next);
        assertTrue(screen(main).contains("Flow and purge settings."));
        click(main.findViewById(R.id.prev_textView));
        assertTrue(screen(main).contains("Contacts and documents."));

        // menu_selector returns from a page to the child list it came from, with the same rows.
        click(main.findViewById(R.id.menu_selector));
        assertEquals(List.of("Pump Overview", "Set-up Checklist", "Patient Selection"), items(childList(main)));
        choose(childList(main), "Patient Selection");
        assertTrue(screen(main).contains("Selecting patients for support."));
    }

    @Test
    public void screensShowLocalMediaAndOpenTheirLinks() throws Exception {
        ImpellaMainActivity main = downloaded();
        choose(drawer(main), "Impella Basics");
        choose(childList(main), "Pump Overview");
        String dir = main.getDir("imageDir", Context.MODE_PRIVATE).getAbsolutePath();
        // Media references in the page HTML are rewritten to file URLs in imageDir, so pages show
        // the downloaded copies.
        assertTrue(screen(main).contains("src=\"file://" + dir + "/pump.jpg\""));
        assertTrue(screen(main).contains("href=\"file://" + dir + "/intro.mp4\""));

        WebView web = main.findViewById(R.id.go_to_quadalix_webView);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file://" + dir + "/intro.mp4");
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals("content://com.quadalix.impella.provider/media/intro.mp4", video.getData().toString());
        assertEquals("video/*", video.getType());
        // A remote video is handed to another activity with its URL unchanged.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8089/media/other.mp4");
        assertEquals("http://localhost:8089/media/other.mp4", shadowOf(main).getNextStartedActivity().getData().toString());
        // tel links open the dialer; mailto links open a mail intent with the address in
        // EXTRA_EMAIL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:+15550100");
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:support@mail.example");
        assertEquals("support@mail.example", shadowOf(main).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // A PDF link opens WebActivity, with the PDF address placed at the end of a viewer URL's
        // url parameter.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://docs.example/guide.pdf");
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), pdf.getComponent().getClassName());
        assertTrue(pdf.getStringExtra("url").endsWith("url=https://docs.example/guide.pdf"));
    }

    @Test
    public void premiumContentOffersSignInThenSupportThenShows() throws Exception {
        ImpellaMainActivity main = downloaded();
        choose(drawer(main), "Clinical Guides");
        choose(childList(main), "Advanced Hemodynamics");
        // Signed out, premium content offers sign-in, and the positive button opens
        // SignInActivity.
        click(dialogSaying("Access to premium content is restricted. Please Sign-Up/Sign-In to receive premium content."), AlertDialog.BUTTON_POSITIVE);
        assertEquals(SignInActivity.class.getName(), started(main));

        signIn("nurse@example.com", "pump1234");
        ImpellaMainActivity unauthorized = Robolectric.setupActivity(ImpellaMainActivity.class);
        // Waits for the static flag the new instance's launch check raises before using its
        // drawer.
        waitFor(() -> ImpellaMainActivity.isCheckingDataFinished);
        choose(drawer(unauthorized), "Clinical Guides");
        choose(childList(unauthorized), "Advanced Hemodynamics");
        // Signed in without authorization, the dialog points to support instead, and the positive
        // button opens a chooser. The message has two spaces after the first sentence and must
        // match exactly.
        click(dialogSaying("Access to premium content is restricted.  Please contact appsupport@mail.example to request assistance."), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(unauthorized).getNextStartedActivity().getAction());

        signIn("doctor@example.com", "heart123");
        ImpellaMainActivity authorized = Robolectric.setupActivity(ImpellaMainActivity.class);
        waitFor(() -> ImpellaMainActivity.isCheckingDataFinished);
        choose(drawer(authorized), "Clinical Guides");
        choose(childList(authorized), "Advanced Hemodynamics");
        // The authorized account sees the premium page itself.
        assertTrue(screen(authorized).contains("Premium hemodynamics content."));
    }

    /**
     * The search field is a compound view; its EditText is the clearable_edit child inside it.
     */
    static void search(Activity main, String text) {
        ((EditText) main.findViewById(R.id.search_editText).findViewById(R.id.clearable_edit)).setText(text);
        click(main.findViewById(R.id.search_button));
    }

    @Test
    public void searchListsMatchingNodes() throws Exception {
        ImpellaMainActivity main = downloaded();
        search(main, "checklist");
        // A match on a node's title lists that node by its title.
        assertEquals(List.of("Set-up Checklist"), items(childList(main)));
        search(main, "glance");
        // A match found only in page text lists the page by that text, and choosing it shows the
        // page.
        assertEquals(List.of("The pump at a glance."), items(childList(main)));
        choose(childList(main), "The pump at a glance.");
        assertTrue(screen(main).contains("The pump at a glance."));
        search(main, "no such words");
        // No match leaves the child list empty.
        assertEquals(List.of(), items(childList(main)));

        search(main, "purge");
        choose(childList(main), "Flow and purge settings.");
        assertTrue(screen(main).contains("Flow and purge settings."));
        // After a search, the drawer still opens its own pages.
        choose(drawer(main), "What's New");
        assertTrue(screen(main).contains("New in this release."));
    }

    @Test
    public void favouriteTogglesAndMyFavoritesListsIt() throws Exception {
        signIn("doctor@example.com", "heart123");
        ImpellaMainActivity main = downloaded();
        choose(drawer(main), "Impella Basics");
        choose(childList(main), "Set-up Checklist");
        View star = main.findViewById(R.id.fav_Button);
        // The star shows for a signed-in account.
        assertEquals(View.VISIBLE, star.getVisibility());
        click(star);
        // Each press flips the star's background between ic_action_important and
        // ic_action_not_important and adds or removes the page in My Favorites.
        assertEquals(R.drawable.ic_action_important, shadowOf(star.getBackground()).getCreatedFromResId());
        choose(drawer(main), "My Favorites");
        assertEquals(List.of("Set-up Checklist"), items(childList(main)));
        choose(childList(main), "Set-up Checklist");
        click(main.findViewById(R.id.fav_Button));
        assertEquals(R.drawable.ic_action_not_important, shadowOf(main.findViewById(R.id.fav_Button).getBackground()).getCreatedFromResId());
        choose(drawer(main), "My Favorites");
        // Clearing the star from inside My Favorites empties that list.
        assertEquals(List.of(), items(childList(main)));
    }

    /** The row's check box as the list draws it. */
    static CheckBox box(ListView list, String title) {
        int position = items(list).indexOf(title);
        assertTrue(title + " in " + items(list), position >= 0);
        return list.getAdapter().getView(position, null, list).findViewById(R.id.add_content_checkBox);
    }

    static void checkRow(ListView list, String title) {
        box(list, title).performClick();
    }

    /** Creates a playlist from My Playlists. */
    static void newPlaylist(ImpellaMainActivity main, String name) {
        // The name dialog is the newest dialog once add_Button has been pressed. The name is typed
        // without idling, and save then closes the dialog.
        choose(drawer(main), "My Playlists");
        click(main.findViewById(R.id.add_Button));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pl_name_editText)).setText(name);
        click(dialog.findViewById(R.id.save_button));
    }

    @Test
    public void playlistsAreCreatedFilledAndTakeTheCurrentScreen() throws Exception {
        signIn("doctor@example.com", "heart123");
        ImpellaMainActivity main = downloaded();
        choose(drawer(main), "My Playlists");
        click(main.findViewById(R.id.add_Button));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Saving with an empty name keeps the dialog open and shows a toast.
        click(dialog.findViewById(R.id.save_button));
        assertEquals("Enter name or cancel.", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.pl_name_editText)).setText("Cases");
        click(dialog.findViewById(R.id.save_button));
        assertFalse(dialog.isShowing());
        assertEquals(List.of("Cases"), items(childList(main)));
        click(main.findViewById(R.id.add_Button));
        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.pl_name_editText)).setText("cases");
        click(again.findViewById(R.id.save_button));
        assertEquals("Playlist with name : cases already exists.", ShadowToast.getTextOfLatestToast());
        click(again.findViewById(R.id.cancel_button));

        choose(childList(main), "Cases");
        click(main.findViewById(R.id.add_Button));
        ListView content = main.findViewById(R.id.add_content_listView);
        ((EditText) main.findViewById(R.id.clearable_edit)).setText("checklist");
        assertEquals(List.of("Set-up Checklist"), items(content));
        checkRow(content, "Set-up Checklist");
        click(main.findViewById(R.id.done_Button));
        assertEquals(List.of("Set-up Checklist"), items(childList(main)));

        choose(drawer(main), "Impella Basics");
        choose(childList(main), "Pump Overview");
        // From a page, playlist_Button lists the playlists with check boxes. Ticking one adds the
        // current page, and Done goes back to that page.
        click(main.findViewById(R.id.playlist_Button));
        checkRow(main.findViewById(R.id.add_content_listView), "Cases");
        assertTrue(box(main.findViewById(R.id.add_content_listView), "Cases").isChecked());
        click(main.findViewById(R.id.done_Button));
        assertTrue(screen(main).contains("The pump at a glance."));
        choose(drawer(main), "My Playlists");
        choose(childList(main), "Cases");
        // Compared as a set, since the playlist's order is not fixed here.
        assertEquals(java.util.Set.of("Pump Overview", "Set-up Checklist"), new java.util.HashSet<>(items(childList(main))));
    }

    /** Opens the playlist's content list, toggles the rows and presses Done. */
    static void toggle(ImpellaMainActivity main, String... titles) {
        // Rows are ticked in the order given, and each tick flips that row's current state.
        click(main.findViewById(R.id.add_Button));
        for (String title : titles) {
            checkRow(main.findViewById(R.id.add_content_listView), title);
        }
        click(main.findViewById(R.id.done_Button));
    }

    @Test
    public void untickingAPlaylistRowRemovesThatItem() throws Exception {
        signIn("doctor@example.com", "heart123");
        ImpellaMainActivity main = downloaded();
        newPlaylist(main, "Cases");
        choose(childList(main), "Cases");
        // Adds both pages, then removes Pump Overview and adds it back.
        toggle(main, "Pump Overview", "Set-up Checklist");
        toggle(main, "Pump Overview");
        toggle(main, "Pump Overview");

        click(main.findViewById(R.id.add_Button));
        ListView content = main.findViewById(R.id.add_content_listView);
        checkRow(content, "Set-up Checklist");
        // After its tick, the row already in the playlist reads back as unchecked, so Done removes
        // it.
        assertFalse(box(content, "Set-up Checklist").isChecked());
        click(main.findViewById(R.id.done_Button));
        assertEquals(List.of("Pump Overview"), items(childList(main)));
        DBHandler db = new DBHandler(main);
        // The one stored playlist item refers to node 11, the Pump Overview left in the list.
        assertEquals(List.of("11"), db.getUserPlaylistItems(3, db.getUserAllNodes(2).get(0).getNodeId()).stream()
                .map(n -> n.getRefNodeId()).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void screensOpenAgainWhenTheSystemRecreatesTheActivity() throws Exception {
        signIn("doctor@example.com", "heart123");
        ActivityController<ImpellaMainActivity> section = downloaded(Robolectric.buildActivity(ImpellaMainActivity.class));
        choose(drawer(section.get()), "Impella Basics");
        // The activity is recreated while in the child list, the add-content list, a page and the
        // playlist picker in turn. Each new instance must come up, finish its launch check and
        // still serve the drawer.
        section.recreate();
        waitFor(() -> ImpellaMainActivity.isCheckingDataFinished);
        newPlaylist(section.get(), "Cases");
        choose(childList(section.get()), "Cases");
        click(section.get().findViewById(R.id.add_Button));
        section.recreate();
        waitFor(() -> ImpellaMainActivity.isCheckingDataFinished);
        choose(drawer(section.get()), "Impella Basics");
        choose(childList(section.get()), "Pump Overview");
        section.recreate();
        waitFor(() -> ImpellaMainActivity.isCheckingDataFinished);
        choose(drawer(section.get()), "Impella Basics");
        choose(childList(section.get()), "Pump Overview");
        click(section.get().findViewById(R.id.playlist_Button));
        section.recreate();
        waitFor(() -> ImpellaMainActivity.isCheckingDataFinished);
        choose(drawer(section.get()), "Impella Basics");
        assertEquals(List.of("Pump Overview", "Set-up Checklist", "Patient Selection"), items(childList(section.get())));
    }

    @Test
    public void menuBeforeTheFirstDownloadShrinksWhenAuthorizationIsLost() throws Exception {
        signIn("doctor@example.com", "heart123");
        ActivityController<ImpellaMainActivity> section = Robolectric.buildActivity(ImpellaMainActivity.class).setup();
        // The download is declined, so the drawer is built before any content exists.
        click(dialogSaying("Download Data From Server?"), AlertDialog.BUTTON_NEGATIVE);
        List<String> titles = items(drawer(section.get()));
        assertTrue(titles.contains("My Favorites"));
        choose(drawer(section.get()), titles.get(titles.size() - 1));
        tinyDB.putBoolean(com.quadalix.impella.avtivitiy.Impella.AUTHORIZED, false);
        // pause and resume rebuild the drawer from AUTHORIZED, which is now false, so My Favorites
        // is gone.
        section.pause().resume();
        assertFalse(items(drawer(section.get())).contains("My Favorites"));
    }

    @Test
    public void accountMenuFollowsSignInState() throws Exception {
        ImpellaMainActivity main = downloaded();
        RoboMenu signedOut = new RoboMenu(main);
        // The menu is built again after each sign-in change, so its items reflect the current
        // account.
        main.onCreateOptionsMenu(signedOut);
        assertEquals("Sign in", signedOut.getItem(0).getTitle().toString());
        main.onOptionsItemSelected(signedOut.findItem(R.id.action_sign_in));
        assertEquals(SignInActivity.class.getName(), started(main));

        signIn("nurse@example.com", "pump1234");
        RoboMenu signedIn = new RoboMenu(main);
        main.onCreateOptionsMenu(signedIn);
        assertEquals("nurse@example.com", signedIn.findItem(R.id.action_logged_in_as).getTitle().toString());
        // Synchronize stays hidden for this account.
        assertFalse(signedIn.findItem(R.id.action_synchronize).isVisible());
        main.onOptionsItemSelected(signedIn.findItem(R.id.action_change_password));
        assertEquals(com.quadalix.impella.avtivitiy.ChangePasswordActivity.class.getName(), started(main));
    }

    @Test
    public void synchronizePushesAndPullsFavouritesAndPlaylists() throws Exception {
        signIn("doctor@example.com", "heart123");
        ImpellaMainActivity main = downloaded();
        choose(drawer(main), "Impella Basics");
        choose(childList(main), "Set-up Checklist");
        click(main.findViewById(R.id.fav_Button));
        newPlaylist(main, "Rounds");
        choose(childList(main), "Rounds");
        click(main.findViewById(R.id.add_Button));
        checkRow(main.findViewById(R.id.add_content_listView), "Pump Overview");
        click(main.findViewById(R.id.done_Button));
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // The authorized account sees Synchronize.
        assertTrue(menu.findItem(R.id.action_synchronize).isVisible());
        main.onOptionsItemSelected(menu.findItem(R.id.action_synchronize));
        // Sync first runs the update check, then pushes and pulls favourites and playlists.
        click(dialogSaying("No new data to fetch."), AlertDialog.BUTTON_NEUTRAL);
        click(dialogSaying("Sync Data Successful."), AlertDialog.BUTTON_NEUTRAL);
        DBHandler db = new DBHandler(main);
        // After the sync, the favourite, the playlist and its item carry the ids 1, 2 and 3.
        assertEquals("1", db.getUserAllNodes(1).get(0).getId());
        assertEquals(List.of("2"), db.getUserAllNodes(2).stream().map(n -> n.getId()).collect(java.util.stream.Collectors.toList()));
        assertEquals("3", db.getUserPlaylistItems(3, db.getUserAllNodes(2).get(0).getNodeId()).get(0).getId());
        choose(drawer(main), "My Playlists");
        assertEquals(List.of("Rounds"), items(childList(main)));

        main.onOptionsItemSelected(menu.findItem(R.id.action_synchronize));
        AlertDialog noNewData = dialogSaying("No new data to fetch.");
        // The token is changed while the check's dialog waits, so the request after the neutral
        // button carries it. The server refuses it, and the progress dialog must still close.
        tinyDB.putString(com.quadalix.impella.avtivitiy.Impella.AUTH_TOKEN, "revoked");
        click(noNewData, AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
