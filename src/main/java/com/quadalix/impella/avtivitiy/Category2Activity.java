/*
 * Shows a drawer of top-level content nodes read from a local database and puts the chosen node
 * into one fragment slot: a sub-menu list, a run of web screens paged with prev and next, or a
 * fixed web page as a fallback. Drawer clicks, the menu button and fragment callbacks update
 * shared fields (cNode, pNode, sPos, screenNodes) and then call getFragment and replaceFragment. A
 * resume with no media download running rebuilds the menu and, when online, runs CheckUpdates,
 * which can offer GetNewContents; the completion of its media download rebuilds the drawer.
 * Synchronize chains that check with a pull, a push and a second pull of user nodes, steered by
 * isSync, getNewData and isPullFirst.
 */
package com.quadalix.impella.avtivitiy;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadalix.impella.R;
import com.quadalix.impella.fragments.MainFragment;
import com.quadalix.impella.fragments.WebFragment;
import com.quadalix.impella.model.Node;
import com.quadalix.impella.model.PushUserNode;
import com.quadalix.impella.model.UserNode;
import com.quadalix.impella.utility.BackListener;
import com.quadalix.impella.utility.ClearableEditText;
import com.quadalix.impella.utility.DBHandler;
import com.quadalix.impella.utility.ServiceHandler;
import com.quadalix.impella.utility.TinyDB;
import com.quadalix.impella.utility.Util;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragments report navigation and playlist edits back through the listener overrides below
 * (onBackPressed, onDonePressed, onDoneForPlaylist, onWebBack). These store state that the menu
 * and done buttons act on later. onDownloadingComplete and MediaDownloadReceiver both close the
 * download dialog and show the success dialog whose dismissal rebuilds the drawer.
 */
public class Category2Activity extends BaseActivity implements BackListener, Node.DownloadListener {

    /**
     * Held so that dialog builders inside anonymous listeners and the inner task classes can reach
     * the activity, where a bare this would be the listener or the task.
     */
    public final Context context = this;
    SharedPreferences sharedpreferences;
    public static final String MyPREFERENCES = "MyPrefs";
    /**
     * Cleared while a CheckUpdates request is outstanding, and set again in its onPostExecute or
     * when offline. Sign-up, sign-in, synchronize and change-password in the options menu do
     * nothing until it is true. Because it is static, the value is shared by every instance of
     * this class and outlives a recreated activity in the same process.
     */
    public static boolean isCheckingDataFinished = true;
    SharedPreferences.Editor editor;
    private TextView header;
    AlertDialog alertDialog;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private Button menuSelectorView;
    List<String> navMenuTitles;

    List<Node> parentNodes;
    List<Node> screenNodes;
    JSONArray data = null;

    int prevPosition = 0;
    /**
     * Drawer position that is reopened after a sync finishes; clicking an item titled Account does
     * not change it.
     */
    int syncPos = 0;
    /**
     * Drawer position that is reopened, with the drawer closed, when a check finds no new data;
     * clicking items titled Get New Content or Help does not change it.
     */
    int getNewPos = 0;
    /**
     * screenPosition is the index into screenNodes of the screen on show. sPos is a node_order
     * value naming the screen to open first, where 0 means the first screen.
     */
    int screenPosition, sPos = 0;

    /**
     * cNode is the node on show and pNode is its parent; the go-up branch of the menu button moves
     * cNode to pNode and then looks up the next parent.
     */
    Node cNode = null;
    Node pNode;
    /**
     * Set by onBackPressed, and to 0 when the playlists entry opens; the menu button lowers 2 to 1
     * before it goes up a level.
     */
    int mode;
    boolean isAddContent = false;
    boolean isAddToPlaylist = false;
    Fragment preFragment;
    /**
     * Whether onDoneForPlaylist reported edits; the done button writes the per-playlist lists only
     * when this is true.
     */
    boolean ischange = false;
    boolean isImpellaUpdates = false;
    /**
     * True until setMenu first runs with it set. The decline and no-new-data paths of the check
     * call setMenu only while it is still true.
     */
    boolean isFirstLaunch = true;
    /**
     * Set in onResume and cleared in onPause; a CheckUpdates reply that arrives while it is false
     * is dropped.
     */
    boolean isAppRunning;
    boolean isNewData = false;

    RelativeLayout screenfooter;
    private TextView prev, next;

    ClearableEditText searchText;
    Button searchButton;
    String text;

    /**
     * WebView and flag handed over by onWebBack. While the flag is set, the menu button walks this
     * view's history before doing anything else.
     */
    WebView goToQuadalixView = null;
    boolean isWebBack = false;

    /**
     * One progress dialog field shared by GetNewContents, PullUserNodesFromServer and
     * PushUserNodesToServer. The onPreExecute of each task replaces it, so a later dismiss acts on
     * the most recent dialog.
     */
    private ProgressDialog pDialog;
    /**
     * Marks a sync the user started, so the post-download or no-new-data dialog goes on to pull
     * user nodes; declining a download clears it and shows a warning.
     */
    boolean isSync = false;
    /**
     * Set by synchronize so that a check finding nothing new still shows a dialog; cleared in
     * onPause and when new data is reported.
     */
    boolean getNewData = false;
    private Button doneButton;

    DBHandler dbHandler;

    List<UserNode> userFavoriteNodes, userPlaylistMenuNodes, userPlaylistItems;
    List<List<UserNode>> userMyPlaylist;
    int playlistId, forPlaylistType, playlistType;
    List<Node> playlistNodes;
    List<List<Node>> forPlaylistNodes;
    List<Integer> pIdList;
    Tracker t;
    TinyDB tinyDB;
    /**
     * The AUTHORIZED value as last seen by this screen. CheckUpdates refreshes the stored value,
     * and a difference from this one triggers authorizationChange, which resets it.
     */
    boolean isAuthorizationChange;
    PackageInfo pInfo;
    private IntentFilter filter;
    private MediaDownloadReceiver receiver;
    /**
     * Set at the end of setMenu; the next replaceFragment clears it and opens the drawer once
     * more.
     */
    private boolean isFirstTime = false;
    /**
     * Set by the completion broadcast, so that a later onResume, while a media download is still
     * marked in progress, knows the download has ended.
     */
    boolean isDownloadingComplete = false;
    PushUserNode pushUserNode;
    /**
     * True for the first pull of a sync: after that pull the push runs, and the pull that follows
     * the push, with this flag cleared, shows the success dialog.
     */
    boolean isPullFirst;


    /**
     * Sets up the views and listeners, reads the authorization baseline and registers the download
     * receiver; menu building and the update check wait for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.category2));
        }
        // Replaces this thread's StrictMode policy with one that permits every operation, so the
        // database reads made directly in lifecycle methods and click handlers are not reported.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        t = Impella.tracker();
        dbHandler = new DBHandler(this);
        userFavoriteNodes = dbHandler.getUserAllNodes(1);
        for (UserNode m : userFavoriteNodes) {
            Log.d("userNodeid", m.getId() + "_");
            Log.d("ref id", m.getRefNodeId() + "_");
        }
        userPlaylistMenuNodes = dbHandler.getUserAllNodes(2);
        for (UserNode m : userPlaylistMenuNodes) {
            Log.d("userNodeid", m.getId() + "_");
            Log.d("name", m.getName() + "_");
        }

        tinyDB = new TinyDB(this);
        // only log whether a token is stored, never the token itself
        Log.d(Impella.AUTH_TOKEN, (!"".equals(tinyDB.getString(Impella.AUTH_TOKEN))) + "_");
        Log.d(Impella.AUTHORIZED, tinyDB.getBoolean(Impella.AUTHORIZED) + "_");
        // Baseline for authorization. CheckUpdates may overwrite the stored AUTHORIZED flag, and
        // comparing it with this value decides whether authorizationChange shows its dialog.
        isAuthorizationChange = tinyDB.getBoolean(Impella.AUTHORIZED);
        navMenuTitles = new ArrayList<>();

        try {
            pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent));
        // Locked closed, so swipes cannot open the drawer; the openDrawer calls in this class
        // still open it, and that is how it is shown.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerList = (ListView) findViewById(R.id.menu_listView);
        header = (TextView) findViewById(R.id.headerTextView);

        menuSelectorView = (Button) findViewById(R.id.menu_selector);
        menuSelectorView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checks run in this order: web history first, then a pending add-content
                // return, then a pending add-to-playlist return, and last the move up one menu
                // level. The done button is hidden whichever branch runs.
                doneButton.setVisibility(View.GONE);
                Fragment fragment = null;
                if (isWebBack) {
                    // Back steps through web pages while there is history. Once the history is
                    // used up, the stored view is dropped and the drawer opens instead.
                    if (goToQuadalixView.canGoBack())
                        goToQuadalixView.goBack();
                    else {
                        goToQuadalixView = null;
                        isWebBack = false;
                        mDrawerLayout.openDrawer(Gravity.LEFT);
                    }
                } else if (isAddContent) {
                    Log.d("node name", cNode.getName());
                    Log.d("node id", String.valueOf(cNode.getId()));
                    // Reopens the current node with the normal builder and clears the flag, so the
                    // next press goes up a level.
                    fragment = getFragment(cNode);
                    replaceFragment(fragment);
                    isAddContent = false;
                } else if (isAddToPlaylist) {
                    Log.d("node name", cNode.getName());
                    Log.d("node id", String.valueOf(cNode.getId()));
                    // Rebuilds the screen list of cNode the same way getFragment does for a
                    // content node, but without the premium check, and it shows the footer even
                    // for a node whose mode is "5".
                    screenNodes = dbHandler.getAllNodes(String.valueOf(cNode.getId()), tinyDB.getBoolean(Impella.AUTHORIZED), 2);
                    Collections.sort(screenNodes, new Comparator<Node>() {
                        @Override
                        public int compare(Node lhs, Node rhs) {
                            return Integer.compare(lhs.getNode_order(), rhs.getNode_order());
                        }
                    });

                    for (Node item : screenNodes) {
                        Log.d("id", String.valueOf(item.getId()));
                        Log.d("name", item.getName());
                        Log.d("parent", item.getParent_menu_id());
                    }

                    // The starting screen and the arrow colours are chosen as in getFragment,
                    // where the cases are traced with numbers.
                    if (screenNodes.size() > 0) {
                        screenPosition = 0;
                        if (screenNodes.size() > 1)
                            next.setTextColor(Color.parseColor("#4169E1"));
                        Log.d("spos", String.valueOf(sPos));
                        if (sPos > 0) {
                            for (int i = 0; i < screenNodes.size(); i++) {
                                if (sPos == screenNodes.get(i).getNode_order()) {
                                    screenPosition = i;
                                    if (screenPosition > 0)
                                        prev.setTextColor(Color.parseColor("#4169E1"));

                                    if (screenPosition == screenNodes.size() - 1)
                                        next.setTextColor(Color.parseColor("#C0C0C0"));

                                    fragment = new WebFragment(screenNodes.get(i), Category2Activity.this);
                                }
                            }
                        } else {
                            fragment = new WebFragment(screenNodes.get(0), Category2Activity.this);
                        }
                    } else {
                        fragment = new WebFragment(null, Category2Activity.this);
                    }
                    screenfooter.setVisibility(View.VISIBLE);
                    menuSelectorView.setText("Back");
                    header.setText(cNode.getName());
                    replaceFragment(fragment);
                    isAddToPlaylist = false;
                } else {
                    // Going up: a node above level 1 is replaced by its parent; at level 1, or
                    // with no node on show, the drawer opens instead.
                    Log.d("mode", String.valueOf(mode));
                    if (mode == 2)
                        mode = 1;
                    if (cNode != null) {
                        // getLevel returns a string, and it must hold an integer here because
                        // parseInt throws on anything else.
                        if (Integer.parseInt(cNode.getLevel()) > 1) {
                            cNode = pNode;
                            // A parent id of "null" is the string that marks a top-level node, and
                            // in that case pNode is left as it is. For example, leaving a level 3
                            // node sets cNode to its level 2 parent and reads that parent's own
                            // parent into pNode.
                            if (!pNode.getParent_menu_id().equals("null"))
                                pNode = dbHandler.getNode(cNode.getParent_menu_id(), tinyDB.getBoolean(Impella.AUTHORIZED));
                            fragment = getFragment(cNode);
                            replaceFragment(fragment);
                        } else {
                            mDrawerLayout.openDrawer(Gravity.LEFT);
                        }
                    } else {
                        mDrawerLayout.openDrawer(Gravity.LEFT);
                    }
                }

            }
        });

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Both footer arrows are greyed first; the builder for the new entry then sets
                // them again.
                hideKeyboard();
                prev.setTextColor(Color.parseColor("#C0C0C0"));
                next.setTextColor(Color.parseColor("#C0C0C0"));
                Log.d("prev0", String.valueOf(position));
                if (!navMenuTitles.get(position).equals("Account"))
                    syncPos = position;

                if (!navMenuTitles.get(position).equals("Get New Content") && !navMenuTitles.get(position).equals("Help"))
                    getNewPos = position;

                // Passing false closes the drawer as the chosen entry opens.
                setFragment(position, false);

            }
        });

        screenfooter = (RelativeLayout) findViewById(R.id.screen_footer);
        prev = (TextView) findViewById(R.id.prev_textView);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (screenNodes != null) {
                    // Steps back one screen and undoes the step at the start. With three screens
                    // at index 1, a press moves to 0, greys prev, keeps next active and loads the
                    // first screen; one more press makes the index -1, greys prev and restores 0.
                    screenPosition--;
                    if (screenPosition >= 0) {
                        if (screenNodes.size() > 1)
                            next.setTextColor(Color.parseColor("#4169E1"));
                        else
                            next.setTextColor(Color.parseColor("#C0C0C0"));

                        if (screenPosition == 0)
                            prev.setTextColor(Color.parseColor("#C0C0C0"));
                        else
                            prev.setTextColor(Color.parseColor("#4169E1"));
                        // Loads the screen into the existing web fragment through its static
                        // method instead of replacing the fragment.
                        WebFragment.loadScreen(screenNodes.get(screenPosition));
                    } else {
                        prev.setTextColor(Color.parseColor("#C0C0C0"));
                        screenPosition++;
                    }
                }
            }

        });
        next = (TextView) findViewById(R.id.next_textView);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (screenNodes != null) {
                    // Mirror of prev. With three screens at index 1, a press moves to 2, greys
                    // next because it is the last screen, and activates prev; one more press
                    // reaches 3, which is out of range, so the index steps back to 2.
                    screenPosition++;
                    if (screenPosition < screenNodes.size()) {
                        prev.setTextColor(Color.parseColor("#4169E1"));
                        if (screenPosition == screenNodes.size() - 1)
                            next.setTextColor(Color.parseColor("#C0C0C0"));
                        else
                            next.setTextColor(Color.parseColor("#4169E1"));
                        WebFragment.loadScreen(screenNodes.get(screenPosition));
                    } else {
                        next.setTextColor(Color.parseColor("#C0C0C0"));
                        screenPosition--;
                    }
                }
            }
        });

        doneButton = (Button) findViewById(R.id.done_Button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = null;
                doneButton.setVisibility(View.GONE);
                // playlistType comes from whichever of onDonePressed or onDoneForPlaylist ran
                // last, and it picks which stored lists are written.
                switch (playlistType) {
                    case 0:
                        Log.d("playlistid", String.valueOf(playlistId) + "_");
                        // Writes the edits that onDonePressed stored; the read-back that follows
                        // is used only for logging.
                        dbHandler.updateMyPlaylistItems(playlistNodes);
                        dbHandler.updateUserPlaylistItems(userPlaylistItems);
                        List<UserNode> userNodes = dbHandler.getUserPlaylistItems(3, String.valueOf(playlistId));
                        for (int i = 0; i < userNodes.size(); i++) {
                            Log.d("refnode", userNodes.get(i).getRefNodeId() + "_");
                            Log.d("parentid", userNodes.get(i).getParentMenuId() + "_");
                            Log.d("nodeid", userNodes.get(i).getNodeId() + "_");
                        }
                        // Type 0 returns to the current node only when an add-content return is
                        // pending; type 1 handles only the add-to-playlist return.
                        if (isAddContent) {
                            Log.d("node name", cNode.getName());
                            Log.d("node id", String.valueOf(cNode.getId()));
                            fragment = getFragment(cNode);
                            replaceFragment(fragment);
                            isAddContent = false;
                        }
                        break;
                    case 1:
                        if (ischange) {
                            Log.d("ischange", "true");
                            // forPlaylistNodes, userMyPlaylist and pIdList are read with the same
                            // index, so the other two must be at least as long as
                            // forPlaylistNodes, or the loop throws IndexOutOfBoundsException.
                            for (int i = 0; i < forPlaylistNodes.size(); i++) {
                                List<Node> list = forPlaylistNodes.get(i);
                                Log.d("deleted node", String.valueOf(pIdList.get(i)));
                                dbHandler.updateMyPlaylistItems(list);
                                dbHandler.updateUserPlaylistItems(userMyPlaylist.get(i));
                            }
                        }
                        if (isAddToPlaylist) {

                            Log.d("node name", cNode.getName());
                            Log.d("node id", String.valueOf(cNode.getId()));
                            // Same screen-list build as the add-to-playlist branch of the menu
                            // button, run after the writes above.
                            screenNodes = dbHandler.getAllNodes(String.valueOf(cNode.getId()), tinyDB.getBoolean(Impella.AUTHORIZED), 2);
                            Collections.sort(screenNodes, new Comparator<Node>() {
                                @Override
                                public int compare(Node lhs, Node rhs) {
                                    return Integer.compare(lhs.getNode_order(), rhs.getNode_order());
                                }
                            });

                            for (Node item : screenNodes) {
                                Log.d("id", String.valueOf(item.getId()));
                                Log.d("name", item.getName());
                                Log.d("parent", item.getParent_menu_id());
                            }

                            if (screenNodes.size() > 0) {
                                screenPosition = 0;
                                if (screenNodes.size() > 1)
                                    next.setTextColor(Color.parseColor("#4169E1"));
                                Log.d("spos", String.valueOf(sPos));
                                if (sPos > 0) {
                                    for (int i = 0; i < screenNodes.size(); i++) {
                                        if (sPos == screenNodes.get(i).getNode_order()) {
                                            screenPosition = i;
                                            if (screenPosition > 0)
                                                prev.setTextColor(Color.parseColor("#4169E1"));

                                            if (screenPosition == screenNodes.size() - 1)
                                                next.setTextColor(Color.parseColor("#C0C0C0"));

                                            fragment = new WebFragment(screenNodes.get(i), Category2Activity.this);
                                        }
                                    }
                                } else {
                                    fragment = new WebFragment(screenNodes.get(0), Category2Activity.this);
                                }
                            } else {
                                fragment = new WebFragment(null, Category2Activity.this);
                            }
                            screenfooter.setVisibility(View.VISIBLE);

                            menuSelectorView.setText("Back");
                            header.setText(cNode.getName());
                            replaceFragment(fragment);
                            isAddToPlaylist = false;
                        }
                        break;
                }
            }
        });

        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        // The receiver is registered here, once, and unregistered in onDestroy. The filter matches
        // only the PROCESS_RESPONSE action in the default category.
        filter = new IntentFilter(
                MediaDownloadReceiver.PROCESS_RESPONSE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new MediaDownloadReceiver();
        registerReceiver(receiver, filter);
    }

    /**
     * Leaving the screen stops pending check replies from being acted on and cancels a sync's
     * request for the no-new-data dialog. Open dialogs are dismissed, except for the progress
     * dialog of a running media download.
     */
    @Override
    public void onPause() {
        Log.d("onPause", "true");
        isAppRunning = false;
        if (alertDialog != null)
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }

        getNewData = false;
        // The progress dialog is closed only when no media download is marked in progress. During
        // a download it stays up across the pause, so that the completion broadcast or a later
        // resume can deal with it.
        if (!tinyDB.getBoolean("mediaDownloaded")) {
            Log.d("MEDIA_DOWNLOAD", "false");
            if (pDialog != null) {
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            }
        } else
            Log.d("MEDIA_DOWNLOAD", "true");

        super.onPause();
    }

    /**
     * A resume with no download in progress rebuilds the drawer and checks for updates, so
     * returning from another activity refreshes the menu. With a download in progress, it only
     * closes the dialog if the broadcast has already arrived.
     */
    @Override
    protected void onResume() {
        Log.d("onResume", "true");
        isAppRunning = true;
        super.onResume();

        if (!tinyDB.getBoolean("mediaDownloaded")) {
            Log.d("MEDIA_DOWNLOAD", "false");
            if (pDialog != null) {
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            }
            // Cleared before the menu is rebuilt, so options-menu actions wait for the check; it
            // is set back to true below when offline.
            isCheckingDataFinished = false;
            preFragment = new WebFragment(1, Impella.QuadalixUrl, this);
            // The "isFirstTime" preference stays true until a download is accepted, and until then
            // setDefaultMenu leaves the drawer empty.
            if (sharedpreferences.getBoolean("isFirstTime", true)) {
                Log.d("isFirstTime", "true");
                setDefaultMenu();
            } else {
                Log.d("isFirstTime", "false");
                setMenu();
            }
            if (Util.isOnline(this)) {
                Log.d("checkinupdates", "true");
                isCheckingDataFinished = false;
                new CheckUpdates().execute();
            } else {
                Log.d("checkinupdates", "false");
                isCheckingDataFinished = true;
            }
        } else {
            Log.d("MEDIA_DOWNLOAD", "true");
            // Reset so that a later resume does not repeat this handling.
            if (isDownloadingComplete) {
                isDownloadingComplete = false;
                if (pDialog != null) {
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("destroy", "true");
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
        if (pDialog != null) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }

        // stop the separate media download service process, if running
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfo = am.getRunningAppProcesses();
        // Looks for this package's process whose name has the ":service" suffix, kills it and
        // clears mediaDownloaded, so later resumes do not treat a download as still running.
        for ( int i = 0; i < procInfo.size(); i++ ) {
            String s = getPackageName()+":service";
            if (procInfo.get(i).processName.equals(s)) {
                android.os.Process.killProcess(procInfo.get(i).pid);
                tinyDB.putBoolean("mediaDownloaded", false);
                Log.d("service", "destroy");
                break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Used while the "isFirstTime" preference is true. The title list is emptied, so the drawer
     * opens with no entries, and setFragment places whatever cNode holds, which is a plain empty
     * Fragment when cNode is null.
     */
    private void setDefaultMenu() {
        navMenuTitles.clear();
        for (String s : navMenuTitles) {
            Log.d("name", s);
        }
        mDrawerList.setAdapter(new ArrayAdapter(this,
                R.layout.menu_list_item_2, navMenuTitles));
        setFragment(prevPosition, true);

    }

    /**
     * isDefault picks whether the drawer opens or closes as the entry is shown. position indexes
     * parentNodes, which setMenu keeps aligned with the drawer titles; an index past the end
     * throws IndexOutOfBoundsException.
     */
    private void setFragment(final int position, boolean isDefault) {
        if (isDefault)
            mDrawerLayout.openDrawer(Gravity.LEFT);
        else
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        screenfooter.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
        // With no parent list yet, or an empty one, cNode is kept and shown again.
        if (parentNodes != null) {
            if (parentNodes.size() > 0)
                cNode = parentNodes.get(position);
        }

        // An entry opened from the drawer starts at its first screen.
        sPos = 0;
        replaceFragment(getFragment(cNode));
    }

    /**
     * Builds the fragment for a node by its type: 0 gives a MainFragment for the node's id, 1
     * gives its screens as web pages, 4 to 6 give the playlist, favorites and search lists keyed
     * by ids -1 to -3, and any other type gives an empty Fragment. A null node also gives an empty
     * Fragment. When a content node's sPos matches no screen, the result is null, and
     * replaceFragment then falls back to the default page. Each non-null node is sent to the
     * analytics tracker as a screen view.
     */
    private Fragment getFragment(Node c) {
        Fragment fragment = null;
        if (c == null) {
            fragment = new Fragment();
        } else {
            screenfooter.setVisibility(View.GONE);
            int type = c.getType();
            Log.d("node name", c.getName());
            t.setScreenName(c.getName());
            t.send(new HitBuilders.ScreenViewBuilder().build());
            switch (type) {
                case 0:
                    fragment = new MainFragment(c.getId(), Category2Activity.this, null, 2);
                    menuSelectorView.setText("Menu");
                    header.setText(c.getName());
                    Log.d("mode", String.valueOf(mode));
                    break;
                case 1:
                    // Premium content needs both a stored token and the AUTHORIZED flag. Without a
                    // token, the user is offered sign-in, which finishes this activity; with a
                    // token but no authorization, the user is offered an email chooser. In both
                    // cases preFragment is returned, so the current screen stays.
                    if (c.getIs_premium()) {
                        if (tinyDB.getString(Impella.AUTH_TOKEN).equals("")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);

                            builder.setTitle("Access denied");
                            builder.setMessage("Access to premium content is restricted. Please Sign-Up/Sign-In to receive premium content.").setCancelable(false)
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton("Sign-Up/Sign-In", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, int id) {
                                            dialog.dismiss();

                                            startActivity(new Intent(Category2Activity.this, SignInActivity.class));
                                            finish();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.setCancelable(false);
                            alert.show();
                            fragment = preFragment;
                        } else {
                            if (!tinyDB.getBoolean(Impella.AUTHORIZED)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                                builder.setTitle("Access denied");
                                builder.setMessage("Access to premium content is restricted.  Please contact appsupport@example.com to request assistance.").setCancelable(false)
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setPositiveButton("Send email", new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, int id) {
                                                dialog.dismiss();

                                                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                                emailIntent.setType("application/octet-stream");
                                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "appsupport@example.com" });
                                                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Premium Content Support Request");
                                                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Access to premium content is requested.");
                                                startActivity(Intent.createChooser(emailIntent, "Send Email Using: "));
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.setCancelable(false);
                                alert.show();
                                fragment = preFragment;
                            } else {
                                // The screens are read from the database for the node's id and
                                // sorted by node_order before anything indexes them.
                                screenNodes = dbHandler.getAllNodes(String.valueOf(c.getId()), tinyDB.getBoolean(Impella.AUTHORIZED), 2);
                                Collections.sort(screenNodes, new Comparator<Node>() {
                                    @Override
                                    public int compare(Node lhs, Node rhs) {
                                        return Integer.compare(lhs.getNode_order(), rhs.getNode_order());
                                    }
                                });

                                for (Node item : screenNodes) {
                                    Log.d("id", String.valueOf(item.getId()));
                                    Log.d("name", item.getName());
                                    Log.d("parent", item.getParent_menu_id());
                                }
                                // Example: orders 1, 2, 3 with sPos 2 give screenPosition 1, with
                                // prev and next active and the second screen loaded, while sPos 0
                                // opens the first screen. If sPos matches no order, the fragment
                                // stays null and replaceFragment shows the default page. With no
                                // screens, a WebFragment is given a null node.
                                if (screenNodes.size() > 0) {
                                    screenPosition = 0;
                                    if (screenNodes.size() > 1)
                                        next.setTextColor(Color.parseColor("#4169E1"));
                                    Log.d("spos", String.valueOf(sPos));
                                    if (sPos > 0) {
                                        for (int i = 0; i < screenNodes.size(); i++) {
                                            if (sPos == screenNodes.get(i).getNode_order()) {
                                                screenPosition = i;
                                                if (screenPosition > 0)
                                                    prev.setTextColor(Color.parseColor("#4169E1"));

                                                if (screenPosition == screenNodes.size() - 1)
                                                    next.setTextColor(Color.parseColor("#C0C0C0"));

                                                fragment = new WebFragment(screenNodes.get(i), Category2Activity.this);
                                            }
                                        }
                                    } else {
                                        fragment = new WebFragment(screenNodes.get(0), Category2Activity.this);
                                    }
                                } else {
                                    fragment = new WebFragment(null, Category2Activity.this);
                                }
                                // A node whose mode is "5" keeps the prev/next footer hidden.
                                if (!c.getMode().matches("5"))
                                    screenfooter.setVisibility(View.VISIBLE);

                                menuSelectorView.setText("Back");
                                header.setText(c.getName());
                            }
                        }
                    } else {
                        // Non-premium content uses the same screen list, starting screen and
                        // footer rules as the authorized branch above.
                        screenNodes = dbHandler.getAllNodes(String.valueOf(c.getId()), tinyDB.getBoolean(Impella.AUTHORIZED), 2);
                        Collections.sort(screenNodes, new Comparator<Node>() {
                            @Override
                            public int compare(Node lhs, Node rhs) {
                                return Integer.compare(lhs.getNode_order(), rhs.getNode_order());
                            }
                        });

                        for (Node item : screenNodes) {
                            Log.d("id", String.valueOf(item.getId()));
                            Log.d("name", item.getName());
                            Log.d("parent", item.getParent_menu_id());
                        }
                        if (screenNodes.size() > 0) {
                            screenPosition = 0;
                            if (screenNodes.size() > 1)
                                next.setTextColor(Color.parseColor("#4169E1"));
                            Log.d("spos", String.valueOf(sPos));
                            if (sPos > 0) {
                                for (int i = 0; i < screenNodes.size(); i++) {
                                    if (sPos == screenNodes.get(i).getNode_order()) {
                                        screenPosition = i;
                                        if (screenPosition > 0)
                                            prev.setTextColor(Color.parseColor("#4169E1"));

                                        if (screenPosition == screenNodes.size() - 1)
                                            next.setTextColor(Color.parseColor("#C0C0C0"));

                                        fragment = new WebFragment(screenNodes.get(i), Category2Activity.this);
                                    }
                                }
                            } else {
                                fragment = new WebFragment(screenNodes.get(0), Category2Activity.this);
                            }
                        } else {
                            fragment = new WebFragment(null, Category2Activity.this);
                        }
                        if (!c.getMode().matches("5"))
                            screenfooter.setVisibility(View.VISIBLE);

                        menuSelectorView.setText("Back");
                        header.setText(c.getName());
                    }
                    break;
                case 4:
                    // Entering the playlists list resets mode to 0.
                    mode = 0;
                    Log.d("mode", String.valueOf(mode));
                    fragment = new MainFragment(-1, Category2Activity.this, null, 2);
                    menuSelectorView.setText("Menu");
                    header.setText("My Playlists");
                    break;
                case 5:
                    fragment = new MainFragment(-2, Category2Activity.this, null, 2);
                    header.setText("My Favorites");
                    break;
                case 6:
                    // text is the search query handed to the search list fragment.
                    fragment = new MainFragment(-3, Category2Activity.this, text, 2);
                    header.setText("Search Menu");
                    break;
                default:
                    fragment = new Fragment();
                    break;
            }
        }

        return fragment;
    }

    /**
     * Each screen change ends here. The fragment is recorded as preFragment, which a refused
     * premium entry shows again, and is swapped into the single fragment slot.
     */
    private void replaceFragment(Fragment fragment) {

        // Null fallback: the drawer opens, the footer and done button are hidden, and the default
        // web page is shown with its URL as the header.
        if (fragment == null) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
            screenfooter.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);
            fragment = new WebFragment(1, Impella.QuadalixUrl, Category2Activity.this);
            menuSelectorView.setText("Back");
            header.setText(Impella.QuadalixUrl);
        }
        preFragment = fragment;
        android.app.FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_place, fragment);
        // Allowing state loss lets this run from dialog and task callbacks that can fire after
        // onSaveInstanceState, where a plain commit throws IllegalStateException; such a
        // transaction is then not restored.
        fragmentTransaction.commitAllowingStateLoss();

        // Set at the end of setMenu, so the first replacement after a menu rebuild opens the
        // drawer.
        if (isFirstTime) {
            isFirstTime = false;
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * Download listener callback: it closes the progress dialog and shows the success dialog,
     * whose dismissal rebuilds the drawer and, during a sync, starts the first pull. The dialog is
     * kept in alertDialog so that onPause can dismiss it.
     */
    @Override
    public void onDownloadingComplete() {

        if (pDialog != null) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Success");
        builder.setMessage("Data downloaded").setCancelable(false)
                .setNeutralButton("Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                        // The adapter wraps navMenuTitles itself, so clearing it empties that list
                        // and refreshes the view before setMenu refills both.
                        final ArrayAdapter adapter = (ArrayAdapter) mDrawerList.getAdapter();
                        if (adapter != null) {
                            adapter.clear();
                            adapter.notifyDataSetChanged();
                        }
                        setMenu();
                        if (isSync) {
                            isSync = false;
                            if (Util.isOnline(Category2Activity.this)) {
                                isPullFirst = true;
                                new PullUserNodesFromServer().execute();
                            } else {
                                Toast.makeText(Category2Activity.this, "No internet connection.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Rebuilds the drawer from top-level nodes, those with parent id "null", sorted by node_order.
     * References are swapped for their targets and the local entries with ids -1 to -3 are left
     * out, and then an entry is shown with the drawer open. The branches at the end only decide
     * whether prevPosition is reset and which flag is cleared.
     */
    private void setMenu() {
        Log.d("is Authorized", tinyDB.getBoolean(Impella.AUTHORIZED) + "_");
        navMenuTitles.clear();
        parentNodes = dbHandler.getAllNodes("null", tinyDB.getBoolean(Impella.AUTHORIZED), 2);
        Collections.sort(parentNodes, new Comparator<Node>() {
            @Override
            public int compare(Node lhs, Node rhs) {
                return Integer.compare(lhs.getNode_order(), rhs.getNode_order());
            }
        });

        List<Node> removableList = new ArrayList<>();
        for (int i = 0; i < parentNodes.size(); i++) {
            Node heading = parentNodes.get(i);
            // type 3 nodes are references; replace them with the referenced node
            if (heading.getType() == 3) {
                Log.d("id", String.valueOf(heading.getId()));
                Log.d("type", String.valueOf(heading.getType()));
                String level = heading.getLevel();
                String parent = heading.getParent_menu_id();
                // Example: a type 3 node whose ref id is 40 is replaced in its slot by node 40,
                // which takes the reference's parent and level. The target must exist in the
                // database, because its setters are called on the result directly.
                Node rNode = dbHandler.getNode(heading.getRef_node_id(), tinyDB.getBoolean(Impella.AUTHORIZED));
                rNode.setParent_menu_id(parent);
                rNode.setLevel(level);
                parentNodes.set(i, rNode);
                heading = rNode;

                Log.d("id", String.valueOf(parentNodes.get(i).getId()));
                Log.d("type", String.valueOf(parentNodes.get(i).getType()));
            }

            Log.d("id", String.valueOf(heading.getId()));
            Log.d("name", heading.getName());
            Log.d("parent", heading.getParent_menu_id());
            Log.d("ispremium", heading.getIs_premium() + "_");

            // The local playlist, favorites and search nodes get no drawer title.
            if (heading.getId() == -1)
                removableList.add(heading);
            else if (heading.getId() == -2)
                removableList.add(heading);
            else if (heading.getId() == -3)
                removableList.add(heading);
            else
                navMenuTitles.add(heading.getName());
        }
        // Removing them after the loop keeps parentNodes and navMenuTitles in the same order and
        // of the same length, so a drawer position indexes parentNodes directly. For example, [A,
        // -1, B] leaves both lists as [A, B].
        for (Node m : removableList)
            parentNodes.remove(m);

        Log.d("prevPos", String.valueOf(prevPosition));
        for (String s : navMenuTitles) {
            Log.d("name", s);
        }
        mDrawerList.setAdapter(new ArrayAdapter(this,
                R.layout.menu_list_item_2, navMenuTitles));
        // A download that contained a node with mode "5" resets prevPosition to 0; otherwise the
        // branches differ only in the flag they clear.
        if (isImpellaUpdates) {
            isImpellaUpdates = false;
            isFirstLaunch = false;
            Log.d("prevpos1", String.valueOf(prevPosition));
            prevPosition = 0;
            setFragment(prevPosition, true);

        } else if (isFirstLaunch) {
            isFirstLaunch = false;
            setFragment(prevPosition, true);
        } else if (isNewData) {
            isNewData = false;
            setFragment(prevPosition, true);

        } else {
            setFragment(prevPosition, true);
        }
        // Set after setFragment has already run, so it affects the next replaceFragment and not
        // this one.
        isFirstTime = true;
    }

    @Override
    public void onClick(Node c) {
    }

    /**
     * Listener callback with the node to show, its parent and the screen order to start at. The
     * node must be non-null, since its level is read first.
     */
    @Override
    public void onBackPressed(Node parentNode, Node node, int spos, int mode) {
        Log.d("level", node.getLevel());
        pNode = parentNode;
        cNode = node;
        sPos = spos;
        this.mode = mode;
        Log.d("mode", String.valueOf(mode));
        Log.d("spos", String.valueOf(sPos));
        // Greyed first so that no colour from the previous screen remains before getFragment sets
        // them for the new one.
        prev.setTextColor(Color.parseColor("#C0C0C0"));
        next.setTextColor(Color.parseColor("#C0C0C0"));
        replaceFragment(getFragment(cNode));

    }

    /**
     * Stores the edits for a single playlist; nothing is written until the done button is pressed
     * with playlistType 0.
     */
    @Override
    public void onDonePressed(int playlistId, List<Node> playlistNodes, List<UserNode> userPlaylistItems, int playlistType) {
        this.playlistId = playlistId;
        this.playlistNodes = playlistNodes;
        this.userPlaylistItems = userPlaylistItems;
        this.playlistType = playlistType;
    }

    /**
     * Stores edits across several playlists as parallel lists; the done button writes them only
     * when ischange is true and playlistType is 1.
     */
    @Override
    public void onDoneForPlaylist(List<List<Node>> forPlaylistNodes, List<List<UserNode>> userMyPlaylist, List<Integer> pIdList, int playlistType, boolean ischange) {
        this.forPlaylistNodes = forPlaylistNodes;
        this.userMyPlaylist = userMyPlaylist;
        this.pIdList = pIdList;
        this.playlistType = playlistType;
        this.ischange = ischange;
    }

    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Called when CheckUpdates changed the stored AUTHORIZED flag. It records the new value, tells
     * the user whether access was granted or removed, and rebuilds the drawer on any button so
     * that premium entries follow the new state. The removal message also offers an email chooser.
     */
    private void authorizationChange() {
        isAuthorizationChange = tinyDB.getBoolean(Impella.AUTHORIZED);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (isAuthorizationChange) {
            builder.setMessage("You now have access to premium content and advanced features.").setCancelable(false)
                    .setNeutralButton("Dismiss", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.cancel();
                            setMenu();
                        }
                    });
            builder.create().show();
        } else {
            builder.setMessage("Your access to premium content and advanced features has been removed.").setCancelable(false)
                    .setPositiveButton("Send email", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.cancel();
                            setMenu();
                            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent.setType("application/octet-stream");
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "appsupport@example.com" });
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Premium Content Support Request");
                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Access to premium content is requested.");
                            startActivity(Intent.createChooser(emailIntent, "Send Email Using: "));
                        }
                    })
                    .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.cancel();
                            setMenu();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Picks the signed-out or signed-in menu resource by whether a token is stored;
     * onPrepareOptionsMenu then fills in the signed-in items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        if (tinyDB.getString(Impella.AUTH_TOKEN).equals("")) {
            menuInflater.inflate(R.menu.unauthorized_menu, menu);
        } else {
            menuInflater.inflate(R.menu.authorized_menu, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * When signed in, shows the stored user name as the logged-in item's title and hides
     * synchronize unless the user is authorized.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!tinyDB.getString(Impella.AUTH_TOKEN).equals("")) {
            Log.d("Logged in as: ", tinyDB.getString(Impella.User_Name) + "_");
            menu.findItem(R.id.action_logged_in_as).setTitle(tinyDB.getString(Impella.User_Name));
            if (tinyDB.getBoolean(Impella.AUTHORIZED)) {
                menu.findItem(R.id.action_synchronize).setVisible(true);
            } else {
                menu.findItem(R.id.action_synchronize).setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Item ids are matched only within the menu for the current token state. The method returns
     * true for any item, so the selection is treated as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (tinyDB.getString(Impella.AUTH_TOKEN).equals("")) {
            switch (item.getItemId()) {
                case R.id.action_cancel1:
                    closeOptionsMenu();
                    break;
                case R.id.action_sign_up:
                    // Ignored while a check is running; sign-in and sign-up replace this activity.
                    if (isCheckingDataFinished) {
                        startActivity(new Intent(Category2Activity.this, SignUpActivity.class).putExtra("isFromMain", true));
                        finish();
                    }
                    break;
                case R.id.action_sign_in:
                    if (isCheckingDataFinished) {
                        startActivity(new Intent(Category2Activity.this, SignInActivity.class));
                        finish();
                    }
                    break;
            }
        } else {
            switch (item.getItemId()) {
                case R.id.action_cancel:
                    closeOptionsMenu();
                    break;
                case R.id.action_synchronize:
                    if (isCheckingDataFinished) {
                        if (Util.isOnline(Category2Activity.this)) {
                            isSync = true;
                            // With nothing new, only the "No new data" dialog goes on with the sync.
                            getNewData = true;
                            new CheckUpdates().execute();
                        } else {
                            // Offline, synchronize only rebuilds the drawer, and the drawer stays
                            // empty while the first-time preference is still set.
                            if (sharedpreferences.getBoolean("isFirstTime", true)) {
                                setDefaultMenu();
                            } else {
                                setMenu();
                            }
                        }
                    }
                    break;
                case R.id.action_change_password:
                    if (isCheckingDataFinished) {
                        startActivity(new Intent(Category2Activity.this, ChangePasswordActivity.class));
                    }
                    break;
            }
        }
        return true;
    }
    /**
     * Stores the WebView and the back flag that the first branch of the menu button uses.
     */
    @Override
    public void onWebBack(WebView webView, String url, boolean isBack) {
        goToQuadalixView = webView;
        isWebBack = isBack;
    }

    @Override
    int getContentViewId() {
        return R.layout.activity_category2;
    }

    @Override
    int getNavigationMenuItemId() {
        return R.id.navigation_talking_with_patients;
    }

    /**
     * Asks the server whether newer content exists, with ignore_data set to 1, and decides on the
     * main thread what to offer. When signed in, requests carry the token and authorized_status,
     * so the reply can also update the stored AUTHORIZED flag.
     */
    private class CheckUpdates extends AsyncTask<Void, Void, Void> {

        String jsonStr = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Void... arg0) {
            ServiceHandler sh = new ServiceHandler();
            Log.d("timestamp", sharedpreferences.getString("timestamp", "1990-01-01 12:00:00"));
            Map<String, String> m = new HashMap<>();
            // The timestamp saved by GetNewContents after a download is sent as the timestamp
            // parameter; a fixed early default is used before any has been saved.
            m.put("timestamp", sharedpreferences.getString("timestamp", "1990-06-10 12:17:00"));
            m.put("app_id", "1");
            m.put("ignore_data", "1");
            // is_first is sent until GetNewContents has parsed a reply and set
            // IS_FIRST_TIME_UPDATE.
            if (!tinyDB.getBoolean(Impella.IS_FIRST_TIME_UPDATE))
                m.put("is_first", "1");
            if (tinyDB.getString(Impella.AUTH_TOKEN).equals(""))
                jsonStr = sh.makeServiceCall(Impella.DataUrl, ServiceHandler.GET, m, null);
            else {
                m.put("authorized_status", "1");
                jsonStr = sh.makeServiceCall(Impella.DataUrl, ServiceHandler.GET, m, tinyDB.getString(Impella.AUTH_TOKEN));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Set before the reply is looked at, so the options menu is unlocked even when the
            // reply is missing, cannot be parsed, or is dropped.
            isCheckingDataFinished = true;
            // Replies are dropped after onPause, so no dialog is built for a paused screen.
            if (isAppRunning) {
                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);

                        if (jsonObj.getString("Status").equals("Success")) {
                            JSONObject jsonData = jsonObj.getJSONObject("Data");
                            // The authorized field is stored only when a token is held.
                            if (!tinyDB.getString(Impella.AUTH_TOKEN).equals("")) {
                                tinyDB.putBoolean(Impella.AUTHORIZED, jsonData.getBoolean("authorized"));
                            }
                            // Available chooses between offering a download and the no-new-data
                            // handling.
                            if (jsonData.getBoolean("Available")) {
                                getNewData = false;
                                // The first-time prompt and the later prompt differ only in their
                                // text. YES or Download starts GetNewContents and clears the
                                // first-time preference; NO or Cancel rebuilds the drawer if
                                // needed and, during a sync, ends the sync with a warning.
                                if (sharedpreferences.getBoolean("isFirstTime", true)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage("Download Data From Server?").setCancelable(false)
                                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {

                                                public void onClick(final DialogInterface dialog, int id) {
                                                    isAuthorizationChange = tinyDB.getBoolean(Impella.AUTHORIZED);
                                                    if (Util.isOnline(Category2Activity.this)) {
                                                        new GetNewContents().execute();
                                                        // Cleared as the download starts rather than when it
                                                        // finishes, so later resumes build the drawer from
                                                        // the database with setMenu.
                                                        if (sharedpreferences.getBoolean("isFirstTime", true)) {
                                                            editor.putBoolean("isFirstTime", false);
                                                            editor.commit();
                                                        }
                                                    } else {
                                                        Toast.makeText(Category2Activity.this, "No internet connection.", Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            })
                                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, int id) {
                                                    // On a first run the drawer is left empty; otherwise
                                                    // it is rebuilt only while no menu has been built
                                                    // yet.
                                                    if (sharedpreferences.getBoolean("isFirstTime", true)) {
                                                        setDefaultMenu();
                                                    } else if (isFirstLaunch) {
                                                        setMenu();
                                                    }
                                                    dialog.cancel();
                                                    // Declining ends the sync, and the pull of user
                                                    // nodes is not started.
                                                    if (isSync) {
                                                        isSync = false;
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                        builder.setTitle("Warning");
                                                        builder.setMessage("You need to download updated data before you can do synchronization.").setCancelable(false)
                                                                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                                                    public void onClick(final DialogInterface dialog, int id) {
                                                                        dialog.cancel();
                                                                    }
                                                                });
                                                        alertDialog = builder.create();
                                                        alertDialog.show();
                                                    }
                                                }
                                            });
                                    alertDialog = builder.create();
                                    alertDialog.show();

                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage("New Data Available").setCancelable(false)
                                            .setPositiveButton("Download", new DialogInterface.OnClickListener() {

                                                public void onClick(final DialogInterface dialog, int id) {
                                                    isAuthorizationChange = tinyDB.getBoolean(Impella.AUTHORIZED);
                                                    if (Util.isOnline(Category2Activity.this)) {
                                                        new GetNewContents().execute();
                                                        if (sharedpreferences.getBoolean("isFirstTime", true)) {
                                                            editor.putBoolean("isFirstTime", false);
                                                            editor.commit();
                                                        }
                                                    } else {
                                                        Toast.makeText(Category2Activity.this, "No internet connection.", Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            })
                                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, int id) {
                                                    if (sharedpreferences.getBoolean("isFirstTime", true)) {
                                                        setDefaultMenu();
                                                    } else if (isFirstLaunch) {
                                                        setMenu();
                                                    }
                                                    dialog.cancel();
                                                    if (isSync) {
                                                        isSync = false;
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                        builder.setTitle("Warning");
                                                        builder.setMessage("You need to download updated data before you can do synchronization.").setCancelable(false)
                                                                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                                                    public void onClick(final DialogInterface dialog, int id) {
                                                                        dialog.cancel();
                                                                    }
                                                                });
                                                        alertDialog = builder.create();
                                                        alertDialog.show();
                                                    }
                                                }
                                            });
                                    alertDialog = builder.create();
                                    alertDialog.show();
                                }
                            } else {
                                // Only a synchronize started by the user asks for a dialog here;
                                // the check run from onResume handles no-new-data silently below.
                                if (getNewData) {
                                    getNewData = false;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage("No new data to fetch.").setCancelable(false)
                                            .setNeutralButton("Dismiss", new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    // The same drawer handling as the silent branch
                                                    // below; then, during a sync, the first pull starts.
                                                    if (sharedpreferences.getBoolean("isFirstTime", true)) {
                                                        setDefaultMenu();
                                                    } else if (isFirstLaunch) {
                                                        if (isAuthorizationChange != tinyDB.getBoolean(Impella.AUTHORIZED)) {
                                                            authorizationChange();
                                                        } else {
                                                            setMenu();
                                                        }
                                                    } else if (isAuthorizationChange != tinyDB.getBoolean(Impella.AUTHORIZED)) {
                                                        authorizationChange();
                                                    } else {
                                                        setFragment(getNewPos, false);
                                                    }
                                                    if (isSync) {
                                                        isSync = false;
                                                        if (Util.isOnline(Category2Activity.this)) {
                                                            isPullFirst = true;
                                                            new PullUserNodesFromServer().execute();
                                                        } else {
                                                            Toast.makeText(Category2Activity.this, "No internet connection.", Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }
                                            });
                                    alertDialog = builder.create();
                                    alertDialog.show();

                                } else {

                                    // No dialog was requested: the drawer is emptied on a first
                                    // run, the authorization dialog is shown if the flag changed,
                                    // and otherwise the entry at getNewPos is reopened with the
                                    // drawer closed.
                                    if (sharedpreferences.getBoolean("isFirstTime", true)) {

                                        setDefaultMenu();
                                    } else if (isFirstLaunch) {
                                        if (isAuthorizationChange != tinyDB.getBoolean(Impella.AUTHORIZED)) {
                                            authorizationChange();
                                        } else {
                                            setMenu();
                                        }
                                    } else if (isAuthorizationChange != tinyDB.getBoolean(Impella.AUTHORIZED)) {
                                        authorizationChange();
                                    } else {
                                        setFragment(getNewPos, false);
                                    }

                                }
                            }

                        } else {
                            // A reply that is not a success is logged from its Detail object;
                            // getJSONObject throws if that object is absent, and the catch below
                            // handles it.
                            Log.e("ServiceHandler", jsonObj.getJSONObject("Detail").getString("Error Message"));
                        }
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * This task downloads content nodes and stores them locally. The end of the download is
     * reported by MediaDownloadReceiver or onDownloadingComplete, not by onPostExecute, unless the
     * reply did not parse.
     */
    private class GetNewContents extends AsyncTask<Void, Void, Void> {
        // Set once the reply has parsed, which also starts the media download.
        private boolean parsed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // After a parsed reply onPostExecute does not dismiss this dialog. It stays until the
            // completion broadcast, onDownloadingComplete or onDestroy.
            pDialog = new ProgressDialog(Category2Activity.this);
            pDialog.setMessage("Downloading...");
            pDialog.setCancelable(false);
            pDialog.show();
            // Marks a download as in progress. onPause and onResume read this to keep the dialog
            // up, and onDestroy or an unparsed reply clear it.
            tinyDB.putBoolean("mediaDownloaded", true);

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            ServiceHandler sh = new ServiceHandler();
            Log.d("timestamp", sharedpreferences.getString("timestamp", "1990-01-01 12:00:00"));
            Map<String, String> m = new HashMap<>();
            m.put("timestamp", sharedpreferences.getString("timestamp", "1990-06-10 12:17:00"));

            m.put("app_id", "1");
            // ignore_data is 0 here, where the check sends 1, and this call passes no token.
            m.put("ignore_data", "0");
            if (!tinyDB.getBoolean(Impella.IS_FIRST_TIME_UPDATE))
                m.put("is_first", "1");
            String jsonStr = sh.makeServiceCall(Impella.DataUrl, ServiceHandler.GET, m, null);
            if (jsonStr != null) {
                List<List<Node>> nodeList;
                nodeList = Node.getNodes(jsonStr, Category2Activity.this);
                // A non-empty result counts as parsed even when one of the three lists is null and
                // nothing gets stored.
                if (!nodeList.isEmpty()) {
                    parsed = true;
                    if (!tinyDB.getBoolean(Impella.IS_FIRST_TIME_UPDATE))
                        tinyDB.putBoolean(Impella.IS_FIRST_TIME_UPDATE, true);
                    // All three lists must be present before any of them is written, so a reply
                    // missing one changes nothing in the database.
                    if (nodeList.get(0) != null && nodeList.get(1) != null && nodeList.get(2) != null) {
                        dbHandler.updateNodes(nodeList.get(0));
                        dbHandler.updateNodes(nodeList.get(1));
                        dbHandler.updateNodes(nodeList.get(2));
                        // Any node in the first list with mode "5" makes the next setMenu reset
                        // the drawer position to 0.
                        for (Node n : nodeList.get(0)) {
                            if (n.getMode().matches("5")) {
                                isImpellaUpdates = true;
                                break;
                            }
                        }

                        // add the local "My Playlists", "My Favorites" and "Search" menu nodes once
                        if (!sharedpreferences.getBoolean("nodeHasAdded", false)) {
                            // These nodes have parent "null" and level 1, so the top-level query
                            // in setMenu returns them, and setMenu drops them by id. The
                            // nodeHasAdded preference stops them from being added twice.
                            List<Node> list = new ArrayList<>();

                            Node node1 = new Node();
                            node1.setId(-1);
                            node1.setType(4);
                            node1.setName("My Playlists");
                            node1.setContent("null");
                            node1.setParent_menu_id("null");
                            node1.setApp_id(1);
                            node1.setLevel(String.valueOf(1));
                            node1.setRef_node_id("null");
                            node1.setNode_order(0);
                            node1.setMode("null");
                            node1.setStatus(1);
                            node1.setStatus_date("null");
                            node1.setCreated("null");
                            node1.setModified("null");
                            node1.setFav(false);
                            node1.setCategory(1);
                            list.add(node1);

                            Node node2 = new Node();
                            node2.setId(-2);
                            node2.setType(5);
                            node2.setName("My Favorites");
                            node2.setContent("null");
                            node2.setParent_menu_id("null");
                            node2.setApp_id(1);
                            node2.setLevel(String.valueOf(1));
                            node2.setRef_node_id("null");
                            node2.setNode_order(0);
                            node2.setMode("null");
                            node2.setStatus(1);
                            node2.setStatus_date("null");
                            node2.setCreated("null");
                            node2.setModified("null");
                            node2.setFav(false);
                            node2.setCategory(1);
                            list.add(node2);

                            Node node = new Node();
                            node.setId(-3);
                            node.setType(6);
                            node.setName("Search");
                            node.setContent("null");
                            node.setParent_menu_id("null");
                            node.setApp_id(1);
                            node.setLevel(String.valueOf(1));
                            node.setRef_node_id("null");
                            node.setNode_order(0);
                            node.setMode("null");
                            node.setStatus(1);
                            node.setStatus_date("null");
                            node.setCreated("null");
                            node.setModified("null");
                            node.setFav(false);
                            node.setCategory(1);
                            list.add(node);


                            dbHandler.addCreatedNodes(list);
                            editor.putBoolean("nodeHasAdded", true);
                            editor.commit();

                        }

                        // An empty timestamp leaves the stored one unchanged, so the next check
                        // sends the old value again.
                        if (!Node.getTimestamp().equals("")) {
                            Log.d("timestamp", Node.getTimestamp());
                            editor.putString("timestamp", Node.getTimestamp());
                            editor.commit();
                        }

                    }
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Without a parsed reply no media download was started, so nothing else would close
            // the dialog or clear mediaDownloaded.
            if (!parsed) {
                tinyDB.putBoolean("mediaDownloaded", false);
                pDialog.dismiss();
            }
        }
    }

    /**
     * Registered in onCreate for the PROCESS_RESPONSE action. On receipt it closes the progress
     * dialog and shows the same success dialog as onDownloadingComplete, whose dismissal rebuilds
     * the drawer and continues a sync.
     */
    public class MediaDownloadReceiver extends BroadcastReceiver {

        public static final String PROCESS_RESPONSE = "com.algotrek.impella.avtivitiy.intent.action.PROCESS_RESPONSE";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Lets onResume know that the broadcast came while the screen was paused.
            isDownloadingComplete = true;
            Log.d("isDownloadingComplete", "true");
            if (pDialog != null) {
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Success");
            builder.setMessage("Data downloaded").setCancelable(false)
                    .setNeutralButton("Dismiss", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.cancel();
                            final ArrayAdapter adapter = (ArrayAdapter) mDrawerList.getAdapter();
                            if (adapter != null) {
                                adapter.clear();
                                adapter.notifyDataSetChanged();
                            }
                            setMenu();
                            if (isSync) {
                                isSync = false;
                                if (Util.isOnline(Category2Activity.this)) {
                                    isPullFirst = true;
                                    new PullUserNodesFromServer().execute();
                                } else {
                                    Toast.makeText(Category2Activity.this, "No internet connection.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Fetches the user nodes changed since the stored user-node timestamp, stores the modified and
     * created ones, removes the deleted ones, and saves the new timestamp. The first pull of a
     * sync hands off to a push; the pull after that push shows the success dialog. Each run ends
     * by reopening the syncPos entry with the drawer open, whatever the reply.
     */
    public class PullUserNodesFromServer extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Category2Activity.this);
            // Set progressdialog message
            pDialog.setMessage("Downloading...");
            pDialog.setCancelable(false);
            // Show progressdialog
            pDialog.show();

        }

        @Override
        protected String doInBackground(Void... params) {
            ServiceHandler serviceHandler = new ServiceHandler();
            Log.d(Util.UserNodeTimeStamp, sharedpreferences.getString(Util.UserNodeTimeStamp, "1990-01-01 12:00:00"));
            Map<String, String> maps = new HashMap<>();
            // getting timestamp from SharedPreferences
            maps.put(Util.Timestamp, sharedpreferences.getString(Util.UserNodeTimeStamp, "1990-06-10 12:17:00"));
            // send pulling user node request to the server and get back the response
            // in json format in jsonString
            return serviceHandler.makeServiceCall(Impella.UserNodeData, ServiceHandler.GET, maps, tinyDB.getString(Impella.AUTH_TOKEN));
        }

        @Override
        protected void onPostExecute(String jsonString) {
            super.onPostExecute(jsonString);
            // The dialog is closed whatever the reply, and before a push, which shows its own
            // dialog in the same pDialog field.
            if (pDialog.isShowing())
                pDialog.dismiss();
            if (jsonString != null) {
                // create a list of list of user nodes to store those three array
                List<List<UserNode>> userNodesList = new ArrayList<>();
                // convert data received from the server to json object
                try {
                    // Any reply other than a success with Data and a Time field leaves the
                    // database and the timestamp untouched.
                    JSONObject data = new JSONObject(jsonString);
                    // check status for data sent from server
                    if (data.has(Util.Status) && data.getString(Util.Status).equals(Util.Success)) {
                        if (data.has(Util.Data)) {
                            // getting user node data
                            JSONObject userNodeData = data.getJSONObject(Util.Data);
                            if (userNodeData.has(Util.Time)) {
                                // setting user node data from userNodeData JSONObject
                                JSONArray userNodes = userNodeData.getJSONArray(Util.Modified);
                                JSONArray userNodesItems = userNodeData.getJSONArray(Util.Created);
                                JSONArray deletedNodeIDs = userNodeData.getJSONArray(Util.Deleted);
                                // add all list of user nodes into a list of list of user nodes
                                userNodesList.add(getUserNodeList(userNodes));
                                userNodesList.add(getUserNodeList(userNodesItems));
                                // Deleted entries are parsed with the same full node shape as the
                                // others, so each one needs every field that getUserNodeList
                                // reads.
                                userNodesList.add(getUserNodeList(deletedNodeIDs));

                                // Modified and created nodes go through the same create call, and
                                // the deleted list is applied after both.
                                Log.d("userNodesList", userNodesList.get(0).size() + "_" + userNodesList.get(1).size() + "_" + userNodesList.get(2).size());
                                // store modified and created user nodes locally
                                dbHandler.createUserNode(userNodesList.get(0));
                                dbHandler.createUserNode(userNodesList.get(1));
                                // also delete node from user nodes where their IDs contain in that IDs array
                                dbHandler.deletedUserNodes(userNodesList.get(2));

                                // store timestamp from server into SharedPreferences
                                Log.d("timestamp", userNodeData.getString(Util.Time));
                                // Saved only after the writes above, so a reply that fails to
                                // parse keeps the old timestamp, and the next pull sends it again.
                                editor.putString(Util.UserNodeTimeStamp, userNodeData.getString(Util.Time));
                                editor.commit();

                                // push new user node to server if there's any
                                if (isPullFirst) {
                                    // Cleared before the push, so the pull that runs after the
                                    // push takes the success branch.
                                    isPullFirst = false;
                                    pushUserNode = new PushUserNode(Category2Activity.this);
                                    new PushUserNodesToServer().execute(pushUserNode.getUserNodeJsonData().toString());
                                } else {
                                    // make notification for successful data sync
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle("Success");
                                    builder.setMessage("Sync Data Successful.").setCancelable(false)
                                            .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    final AlertDialog alert = builder.create();
                                    alert.setCancelable(false);
                                    alert.show();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Runs after a failed or missing reply too, and for the first pull as well as the
            // second.
            setFragment(syncPos, true);
        }

        /**
         * Turns the nested user-node object of each array element into a UserNode. For example, a
         * parent_menu_id of "0" becomes null while "12" stays "12". A missing field throws
         * JSONException, which the caller catches, and the whole pull result is then abandoned.
         */
        private List<UserNode> getUserNodeList(JSONArray jsonArray) throws JSONException {
            List<UserNode> nodes = new ArrayList<>();
            Log.d("array size", String.valueOf(jsonArray.length()));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo;
                jo = jsonArray.getJSONObject(i);
                jo = jo.getJSONObject(Util.UserNodes);
                UserNode m = new UserNode();
                String id = jo.getString("id");
                m.setId(id);
                m.setType(jo.getInt("type"));
                String name = jo.getString("name");
                m.setName(name);
                // a value of "0" from the server means no parent / no reference
                if (jo.getString("parent_menu_id").equals("0"))
                    m.setParentMenuId(null);
                else
                    m.setParentMenuId(jo.getString("parent_menu_id"));
                if (jo.getString("ref_node_id").equals("0"))
                    m.setRefNodeId(null);
                else
                    m.setRefNodeId(jo.getString("ref_node_id"));
                m.setMode(jo.getInt("mode"));
                m.setStatus(jo.getInt("status"));
                m.setCategory(jo.getInt("category"));
                nodes.add(m);
            }
            return nodes;
        }
    }

    /**
     * Posts the local user nodes as JSON, with the token in a Token header, and returns the reply
     * text, or null on a malformed URL or an I/O error. A reply is handed to pushUserNode and
     * followed by a second pull.
     */
    public class PushUserNodesToServer extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Category2Activity.this);
            // Set progressdialog message
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            // Show progressdialog
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String data = null;
            OutputStream outputStream = null;
            BufferedWriter writer = null;
            URL url;
            try {
                url = new URL(Impella.UploadData);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Read timeout of 10 seconds and connect timeout of 15 seconds; either one
                // expiring throws an IOException, so the task returns null.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Token", tinyDB.getString(Impella.AUTH_TOKEN));
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                String jsonString = params[0];
                outputStream = urlConnection.getOutputStream();
                writer = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
                // The body is the JSON string passed to execute, encoded as UTF-8.
                writer.write(jsonString);
                writer.flush();
                writer.close();
                outputStream.close();
                urlConnection.connect();

                Log.d("HttpResponse", "The response is: " + urlConnection.getResponseCode());
                StringBuilder sb = new StringBuilder();
                // getInputStream throws for error status codes, which also ends in the null
                // return. Lines are joined with a newline after each, so "a" then "b" gives
                // "a\nb\n".
                reader= new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String inputStr;
                while ((inputStr = reader.readLine()) != null)
                    sb.append(inputStr + "\n");
                inputStr = sb.toString();
                Log.i("custom_check", "The values received in the store part are as follows:");
                Log.i("custom_check", inputStr);
                data = inputStr;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return data;
        }

        @Override
        protected void onPostExecute(String jsonString) {
            super.onPostExecute(jsonString);
            // A null result only closes the dialog: no second pull and no success message follow.
            if (pDialog.isShowing())
                pDialog.dismiss();
            if (jsonString != null) {
                // The server reply is given to pushUserNode before pulling again, with isPullFirst
                // already cleared.
                pushUserNode.setUserNodes(jsonString);
                new PullUserNodesFromServer().execute();
            }

        }
    }
}
