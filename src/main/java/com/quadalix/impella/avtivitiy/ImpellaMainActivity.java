/*
 * Runs the main screen: a header, a left drawer menu and one fragment container whose content
 * comes from nodes stored in the local DBHandler database. Drawer picks go through setFragment,
 * which handles the fixed entries itself and hands content nodes to getFragment; replaceFragment
 * then commits the result. Fragments report the opened node, its parent, the start screen and
 * playlist edits back through the BackListener callbacks. The shared fields cNode, pNode,
 * screenNodes, screenPosition, sPos and mode carry that state to the menu, add, favorite,
 * playlist, prev, next and done buttons. onResume starts CheckUpdates when online, whose answer
 * may lead to GetNewContents; setMenu rebuilds the drawer once MediaDownloadReceiver gets its
 * broadcast or onDownloadingComplete is called. Synchronize chains a check, a pull of user nodes,
 * a push of local user nodes and a second pull, each started from the previous step's
 * onPostExecute.
 */
package com.quadalix.impella.avtivitiy;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadalix.impella.R;
import com.quadalix.impella.fragments.AddContentFragment;
import com.quadalix.impella.fragments.AddToPlaylistFragment;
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

public class ImpellaMainActivity extends BaseActivity implements BackListener, Node.DownloadListener {

    /**
     * The drawer holding the menu list. It is locked closed in onCreate, so the user cannot swipe
     * it open and it opens only through the openDrawer calls in this class.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;

    private Button menuSelectorView;
    private TextView header;
    /**
     * Static, so every instance sees it. It is cleared when onResume starts CheckUpdates and set
     * again in CheckUpdates.onPostExecute or when onResume finds no connection. While it is false,
     * the sign-in, sign-up, change-password and synchronize options do nothing.
     */
    public static boolean isCheckingDataFinished = true;

    /**
     * The activity itself, kept in a field so that dialogs built inside anonymous listeners and
     * the AsyncTask classes have a Context to use.
     */
    public final Context context = this;

    /**
     * Backs the drawer adapter. setFragment and the click listener choose behaviour by comparing
     * entry text, so the fixed titles added in setDefaultMenu and setMenu must match the strings
     * tested there exactly, character for character.
     */
    List<String> navMenuTitles;
    PackageInfo pInfo;
    /**
     * The fragment last committed by replaceFragment. getFragment returns it when premium access
     * is refused, so the screen that was showing is committed again instead of the locked content.
     * onResume seeds it with a web fragment before the first commit.
     */
    Fragment preFragment;
    /**
     * Holds the latest dialog shown from CheckUpdates so onPause can dismiss it. A newer dialog
     * overwrites the reference, and then only that newer one is dismissed.
     */
    AlertDialog alertDialog;

    JSONArray data = null;
    RelativeLayout screenfooter;

    ImageButton addButton, myFavButton, playlistButton;
    Button searchButton;
    ClearableEditText searchText;

    /**
     * Drawer index of the last entry opened through setFragment, leaving out Get New Content and
     * Help. Menu rebuilds reopen this index. setMenu and setDefaultMenu first move it when the
     * rebuilt list is shorter or puts Get New Content at that index.
     */
    int prevPosition = 0;
    /**
     * Last drawer index tapped other than Account. PullUserNodesFromServer reopens it, with the
     * drawer shown, when a sync step ends.
     */
    int syncPos = 0;
    /**
     * Last drawer index tapped other than Get New Content and Help. CheckUpdates reopens it when
     * no new data was found, and the final branch of setMenu sets it to prevPosition.
     */
    int getNewPos = 0;

    /**
     * cNode is the node on screen and pNode is its parent. Stepping back with the menu button
     * moves cNode to pNode and reloads pNode by parent id. Search, playlists and favorites set
     * cNode to null, and a null cNode makes the menu button open the drawer instead.
     */
    Node cNode = null, pNode;
    /**
     * screenNodes holds the child screens of the content node shown, sorted by node_order, and
     * screenPosition indexes it for prev and next. parentNodes holds the top-level nodes behind
     * the content entries of the drawer. playlistNodes comes from onDonePressed and is written by
     * the done button.
     */
    List<Node> screenNodes, parentNodes, playlistNodes;
    /**
     * Set by onDoneForPlaylist. Entry i belongs with userMyPlaylist entry i and pIdList entry i,
     * and the done button walks all three by that shared index.
     */
    List<List<Node>> forPlaylistNodes;
    /**
     * In mode 0 the add button opens the new-playlist dialog; in mode 1 it opens
     * AddContentFragment for cNode. getFragment shows the add button for menu nodes only in mode
     * 1, and the menu button turns mode 2 into 1. playlistType picks which saved callback data the
     * done button writes: 0 for onDonePressed, 1 for onDoneForPlaylist.
     */
    int mode, screenPosition, playlistId, forPlaylistType, playlistType;

    /**
     * isAddContent and isAddToPlaylist mark that an editor fragment covers cNode, so the menu and
     * done buttons return to cNode. isAppRunning is true between onResume and onPause and gates
     * CheckUpdates replies. The next flag is raised by GetNewContents when a node in the first
     * downloaded list has mode "5", and it makes setMenu open index 0. isFirstLaunch stays true
     * until setMenu first reaches its launch branches. isNewData, set by Get New Content, makes
     * the next setMenu show the drawer.
     */
    boolean isAddContent = false, isAddToPlaylist = false, isAppRunning, ischange = false, isImpellaUpdates = false,
            isFirstLaunch = true, isNewData = false;
    /**
     * True for the first pull of a synchronize, so that this pull is followed by a push. The pull
     * that follows the push sees false and shows the success dialog.
     */
    boolean isPullFirst;
    /**
     * Playlist ids from onDoneForPlaylist. The done button reads them only for log output while it
     * saves each list.
     */
    List<Integer> pIdList;
    List<List<UserNode>> userMyPlaylist;
    /**
     * userFavoriteNodes is reloaded with getUserAllNodes(1) before and after every favorite
     * toggle. userPlaylistMenuNodes is reloaded with getUserAllNodes(2) after a playlist is
     * created. userPlaylistItems comes from onDonePressed.
     */
    List<UserNode> userFavoriteNodes, userPlaylistMenuNodes, userPlaylistItems;


    private IntentFilter filter;
    private MediaDownloadReceiver receiver;
    /**
     * Last search text. getFragment passes it to the search MainFragment, so it must be set before
     * the search node is built.
     */
    String text;
    /**
     * The authorization flag as last acknowledged. CheckUpdates compares it with the flag the
     * server just stored. When the two differ, it calls authorizationChange, which copies the new
     * value back.
     */
    boolean isAuthorizationChange;

    /**
     * While isWebBack is true, the menu button pages back through this view's history; when there
     * is no history left, it drops the view and opens the drawer. isSync marks a running
     * synchronize. getNewData asks CheckUpdates to report an empty answer with a dialog, and
     * onPause clears it. isDownloadingComplete is raised by MediaDownloadReceiver and cleared by
     * onResume.
     */
    WebView goToQuadalixView = null;
    /**
     * goToQuadalixView and isWebBack are set through onWebBack by the web fragment.
     */
    boolean isWebBack = false, isSync = false, getNewData = false, isDownloadingComplete = false;

    /**
     * Key-value store read for the auth token, the authorized flag, the user name, the
     * first-update flag and mediaDownloaded. GetNewContents raises mediaDownloaded; a failed parse
     * or onDestroy clears it here.
     */
    TinyDB tinyDB;

    DBHandler dbHandler;


    @Override
    int getContentViewId() {
        return R.layout.activity_main;
    }

    @Override
    int getNavigationMenuItemId() {
        return R.id.navigation_impella_resources;
    }

    private Button doneButton;
    /**
     * Shared by GetNewContents, PullUserNodesFromServer and PushUserNodesToServer. Each
     * onPreExecute assigns a new dialog, so only the latest one can be dismissed through this
     * field. The lifecycle methods and the download callbacks check it for null and for showing
     * before they dismiss it.
     */
    private ProgressDialog pDialog;
    /**
     * Footer controls that step through screenNodes. Their text color shows whether a move is
     * possible: one color is set when the list can move that way, and another when the position
     * sits at that end.
     */
    private TextView prev, next;
    /**
     * Analytics tracker. Every screen change sets a screen name and then sends a screen view hit;
     * the name must be set first for the hit to carry it.
     */
    Tracker t;

    /**
     * Created just before a push. Its JSON becomes the request body, and the push reply is handed
     * back to it through setUserNodes.
     */
    PushUserNode pushUserNode;

    /**
     * Private preferences holding isFirstTime, nodeHasAdded, the content timestamp and the user
     * node timestamp. The editor writes with commit, which is synchronous, so the values are
     * stored before the next read.
     */
    SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;

    public static final String MyPREFERENCES = "MyPrefs";

    /**
     * Builds the screen: loads user nodes, reads the stored authorization, wires every button and
     * registers the download receiver. The menu itself is not built here; onResume builds it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // setStatusBarColor exists from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.category1));
        }

        // permitAll switches off StrictMode thread checks, so disk and network work on the UI
        // thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The tracker is fetched once; getFragment and setFragment send screen views through it.
        t = Impella.tracker();


        // One database handler serves the activity. setMenu replaces it with a new one when the
        // isQSV flag is set.
        dbHandler = new DBHandler(this);

        // Favorites and playlists are loaded here and reloaded before they are used, so these
        // first loads only feed the log output.
        userFavoriteNodes = dbHandler.getUserAllNodes(1);
        for (UserNode userNode : userFavoriteNodes) {
            Log.d("userNodeid", userNode.getId() + "_");
            Log.d("ref id", userNode.getRefNodeId() + "_");
        }

        userPlaylistMenuNodes = dbHandler.getUserAllNodes(2);
        for (UserNode userNode : userPlaylistMenuNodes) {
            Log.d("userNodeid", userNode.getId() + "_");
            Log.d("name", userNode.getName() + "_");
        }

        tinyDB = new TinyDB(this);
        // Only whether a token is present is logged, never the token itself
        Log.d(Impella.AUTH_TOKEN, !"".equals(tinyDB.getString(Impella.AUTH_TOKEN)) + "_");
        Log.d(Impella.AUTHORIZED, tinyDB.getBoolean(Impella.AUTHORIZED) + "_");

        // The authorization state at start. CheckUpdates compares the server's answer against it
        // to detect a change.
        isAuthorizationChange = tinyDB.getBoolean(Impella.AUTHORIZED);

        navMenuTitles = new ArrayList<>();

        try {
            // pInfo supplies the version name and code for the last entry of both menus, and
            // setFragment compares entries against that same text.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Locked closed, so the user cannot swipe the drawer open. It opens only through the
        // openDrawer calls made in this class.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mDrawerList = (ListView) findViewById(R.id.menu_listView);
        header = (TextView) findViewById(R.id.headerTextView);


        menuSelectorView = (Button) findViewById(R.id.menu_selector);
        // The menu button. Its branches are tried in order: web history first, then the
        // add-content editor, then the add-to-playlist editor, and finally stepping up the node
        // tree.
        menuSelectorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden on every press, so leaving an editor this way does not leave its done
                // button on screen. Editor changes are written only when done is pressed.
                doneButton.setVisibility(View.GONE);
                if (isWebBack) {
                    // canGoBack reports whether the web view has history to go back to.
                    if (goToQuadalixView.canGoBack()) {
                        goToQuadalixView.goBack();
                    } else {
                        goToQuadalixView = null;
                        isWebBack = false;
                        mDrawerLayout.openDrawer(Gravity.LEFT);
                    }
                } else if (isAddContent) {//on add content selected............
                    Log.d("node name", cNode.getName());
                    Log.d("node id", String.valueOf(cNode.getId()));
                    Fragment fragment = getFragment(cNode);
                    replaceFragment(fragment);
                    isAddContent = false;
                } else if (isAddToPlaylist) {//on add playlist selected............
                    Log.d("node name", cNode.getName());
                    Log.d("node id", String.valueOf(cNode.getId()));
                    // Rebuilds cNode's screen list the way getFragment does for a content node,
                    // but without the premium checks. It then restores the screen whose node_order
                    // equals sPos.
                    screenNodes = dbHandler.getAllNodes(String.valueOf(cNode.getId()), tinyDB.getBoolean(Impella.AUTHORIZED),1);
                    Collections.sort(screenNodes, new Comparator<Node>() {
                        @Override
                        public int compare(Node lhs, Node rhs) {
                            return Integer.compare(lhs.getNode_order(), rhs.getNode_order());
                        }
                    });
                    for (Node n : screenNodes) {
                        Log.d("id", String.valueOf(n.getId()));
                        Log.d("name", n.getName());
                        Log.d("parent", n.getParent_menu_id());
                    }
                    Fragment fragment = null;
                    if (screenNodes.size() > 0) {
                        screenPosition = 0;
                        // With more than one screen, next starts active. prev stays dimmed unless
                        // the restored position is past 0.
                        if (screenNodes.size() > 1)
                            next.setTextColor(Color.parseColor("#4169E1"));
                        Log.d("spos", String.valueOf(sPos));
                        // Example: screens with node_order 1, 2 and 3 and sPos 2 give
                        // screenPosition 1, with prev and next both active; sPos 3 gives position
                        // 2 and dims next. If sPos matches no order, fragment stays null, and
                        // replaceFragment then shows its fallback web page with the drawer open.
                        if (sPos > 0) {
                            for (int i = 0; i < screenNodes.size(); i++) {
                                if (sPos == screenNodes.get(i).getNode_order()) {
                                    screenPosition = i;
                                    if (screenPosition > 0)
                                        prev.setTextColor(Color.parseColor("#4169E1"));
                                    if (screenPosition == screenNodes.size() - 1)
                                        next.setTextColor(Color.parseColor("#C0C0C0"));
                                    fragment = new WebFragment(screenNodes.get(i), ImpellaMainActivity.this);
                                }
                            }
                        } else {
                            fragment = new WebFragment(screenNodes.get(0), ImpellaMainActivity.this);
                        }
                    } else {
                        fragment = new WebFragment(null, ImpellaMainActivity.this);
                    }

                    // The playlist button hid the footer, favorite and playlist controls; they are
                    // shown again here.
                    screenfooter.setVisibility(View.VISIBLE);
                    myFavButton.setVisibility(View.VISIBLE);
                    playlistButton.setVisibility(View.VISIBLE);


                    // The favorite icon follows cNode's flag, which the favorite button keeps in
                    // step with the database.
                    if (cNode.isFav()) {
                        myFavButton.setBackgroundResource(R.drawable.ic_action_important);
                        Log.d("isfav", String.valueOf(cNode.isFav()));
                    } else {
                        myFavButton.setBackgroundResource(R.drawable.ic_action_not_important);
                        Log.d("isfav", String.valueOf(cNode.isFav()));
                    }

                    menuSelectorView.setText("Back");
                    header.setText(cNode.getName());
                    replaceFragment(fragment);
                    isAddToPlaylist = false;
                } else {
                    // Steps up one level of the node tree.
                    Log.d("mode", String.valueOf(mode));
                    // Going back turns mode 2 into 1.
                    if (mode == 2)
                        mode = 1;
                    if (cNode != null) {
                        // Example: screen C is at level 3 under B, which is under A. One press
                        // makes cNode B and pNode A. The next press, since B's level 2 exceeds 1,
                        // makes cNode A and leaves pNode at A, because A's parent id is the string
                        // "null". A third press finds level 1 and opens the drawer.
                        if (Integer.parseInt(cNode.getLevel()) > 1) {
                            cNode = pNode;
                            // A parent id of "null" marks a top-level node, which has no parent to
                            // load.
                            if(!pNode.getParent_menu_id().equals("null")) {
                                pNode = dbHandler.getNode(cNode.getParent_menu_id(), tinyDB.getBoolean(Impella.AUTHORIZED));
                            }
                            Fragment fragment = getFragment(cNode);
                            replaceFragment(fragment);
                        } else {
                            mDrawerLayout.openDrawer(Gravity.LEFT);
                        }
                    } else {
                        // With no current node, as after search, playlists or favorites, the
                        // drawer opens.
                        mDrawerLayout.openDrawer(Gravity.LEFT);
                    }
                }

            }
        });


        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());


        screenfooter = (RelativeLayout) findViewById(R.id.screen_footer);

        addButton = (ImageButton) findViewById(R.id.add_Button);
        // Runs the add button's action for the current mode: the add-content editor in mode 1, a
        // dialog naming a new playlist in mode 0, and nothing in any other mode.
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("add button", "clicked");

                // Until isFirstTime is cleared, by the first download choice or by Get New
                // Content, only a prompt to download is shown.
                if (!sharedpreferences.getBoolean("isFirstTime", true)) {
                    Log.d("mode", String.valueOf(mode));
                    if (mode == 1) {
                        // Swaps the add button for the done button. isAddContent routes the menu
                        // and done buttons back to cNode.
                        addButton.setVisibility(View.GONE);
                        doneButton.setVisibility(View.VISIBLE);
                        isAddContent = true;
                        AddContentFragment fragment = new AddContentFragment(ImpellaMainActivity.this, cNode.getId(), 1);
                        replaceFragment(fragment);
                        menuSelectorView.setText("Back");
                        header.setText("Add Content");
                    } else if (mode == 0) {

                        final Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        // Not cancelable, so only the cancel and save buttons close it.
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.dialog_add_playlist);


                        Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);
                        // if button is clicked, close the custom dialog
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The keyboard is hidden using the window token of the tapped
                                // button, before the dialog goes away.
                                if (v != null) {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                }
                                dialog.dismiss();
                            }
                        });

                        Button saveButton = (Button) dialog.findViewById(R.id.save_button);
                        saveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                EditText editText = (EditText) dialog.findViewById(R.id.pl_name_editText);
                                // An empty name shows a prompt. A name for which checkPlaylistName
                                // returns true is refused as already taken. Any other name is
                                // stored.
                                if (editText.getText().toString().equals("")) {
                                    Toast.makeText(getApplicationContext(), "Enter name or cancel.", Toast.LENGTH_SHORT).show();
                                } else if (!dbHandler.checkPlaylistName(editText.getText().toString())) {
                                    // The new node takes the id one below the smallest id that
                                    // getMinId reports; for example, a minimum of -3 gives -4.
                                    int id = dbHandler.getMinId();
                                    Node node = new Node();
                                    node.setId((id - 1));
                                    node.setType(0);
                                    node.setName(editText.getText().toString());
                                    node.setContent("null");
                                    // Parent -1 is the id of the My Playlists node created in
                                    // GetNewContents, and level 2 places the new playlist one
                                    // level below it.
                                    node.setParent_menu_id(String.valueOf(-1));
                                    node.setApp_id(1);
                                    node.setLevel(String.valueOf(2));
                                    node.setRef_node_id("null");
                                    node.setNode_order(0);
                                    node.setMode("null");
                                    node.setStatus(1);
                                    node.setStatus_date("null");
                                    node.setCreated("null");
                                    node.setModified("null");
                                    node.setFav(false);
                                    node.setCategory(1);

                                    dbHandler.addNode(node);
                                    // A user node carrying the same id is stored too. The playlist
                                    // user nodes are then reloaded so they include the new entry.
                                    dbHandler.addUserNodes(new UserNode(String.valueOf(node.getId()), 0, editText.getText().toString(), null, null, 2, 1, String.valueOf(node.getId()), 1));
                                    userPlaylistMenuNodes = dbHandler.getUserAllNodes(2);
                                    for (UserNode userNode : userPlaylistMenuNodes) {
                                        Log.d("userNodeid", userNode.getId() + "_");
                                        Log.d("name", userNode.getName() + "_");
                                    }
                                    // Reopens the drawer entry opened last. When the dialog came
                                    // from the playlists list, that entry is My Playlists, so the
                                    // list redraws with the new playlist in it.
                                    setFragment(prevPosition, false);

                                    if (v != null) {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                    }
                                    dialog.dismiss();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Playlist with name : " + editText.getText().toString() + " already exists.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        dialog.show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Download new content.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        myFavButton = (ImageButton) findViewById(R.id.fav_Button);
        // Toggles cNode's favorite flag in memory, in parentNodes, in the node table and in the
        // user node table. The user node list is reloaded at the start and at the end, so each
        // toggle works on the rows as stored.
        myFavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                userFavoriteNodes.clear();
                userFavoriteNodes = dbHandler.getUserAllNodes(1);
                for (UserNode userNode : userFavoriteNodes) {
                    Log.d("userNodeid", userNode.getId() + "_");
                    Log.d("ref id", userNode.getRefNodeId() + "_");
                }
                if (cNode.isFav()) {
                    Log.d("isfav", String.valueOf(cNode.isFav()));
                    cNode.setFav(false);

                    // Drawer entries open nodes from parentNodes, so the copy with the same id is
                    // changed too; without that, reopening the node from the drawer would show the
                    // old flag.
                    for (int i = 0; i < parentNodes.size(); i++) {
                        if (parentNodes.get(i).getId() == cNode.getId())
                            parentNodes.get(i).setFav(false);
                    }
                    dbHandler.updateMyFav(cNode);
                    // Matching user nodes are kept and set to status 2 rather than deleted.
                    // Turning the favorite on again sets status 1 on the same row.
                    for (UserNode userNode : userFavoriteNodes) {
                        Log.d("userrefid", userNode.getRefNodeId() + "_");
                        Log.d("cNode id", cNode.getId() + "_");
                        if (Integer.parseInt(userNode.getRefNodeId()) == cNode.getId()) {
                            userNode.setStatus(2);
                            dbHandler.updateUserNode(userNode);
                        }
                    }
                    myFavButton.setBackgroundResource(R.drawable.ic_action_not_important);
                    Log.d("isfav", String.valueOf(cNode.isFav()));
                } else {
                    Log.d("isfav", String.valueOf(cNode.isFav()));

                    cNode.setFav(true);
                    for (int i = 0; i < parentNodes.size(); i++) {
                        if (parentNodes.get(i).getId() == cNode.getId())
                            parentNodes.get(i).setFav(true);
                    }
                    dbHandler.updateMyFav(cNode);


                    for (UserNode userNode : userFavoriteNodes) {
                        Log.d("userNodeid", userNode.getId() + "_");
                        Log.d("ref id", userNode.getRefNodeId() + "_");
                    }
                    Log.d("ref id1", cNode.getId() + "_");

                    Log.d("userFavoriteNodes.size", userFavoriteNodes.size() + "_");

                    // Turning a favorite on reuses the first user node whose ref id equals cNode's
                    // id, or adds a new row when none matches. The size check only skips an empty
                    // loop: both paths add the row when nothing matches.
                    boolean isAdded = false;
                    if (userFavoriteNodes.size() != 0) {
                        for (UserNode userNode : userFavoriteNodes) {
                            Log.d("userrefid", userNode.getRefNodeId() + "_");
                            Log.d("cNode id", cNode.getId() + "_");
                            if (Integer.parseInt(userNode.getRefNodeId()) == cNode.getId()) {
                                userNode.setStatus(1);
                                dbHandler.updateUserNode(userNode);
                                isAdded = true;
                                break;
                            }
                        }
                        if (!isAdded) {
                            Log.d("ref id", cNode.getId() + "_");
                            dbHandler.addFavUserNodes(new UserNode(null, 3, null, null, String.valueOf(cNode.getId()), 1, 1, null, cNode.getCategory()));
                        }
                    } else {
                        Log.d("ref id", cNode.getId() + "_");
                        dbHandler.addFavUserNodes(new UserNode(null, 3, null, null, String.valueOf(cNode.getId()), 1, 1, null, cNode.getCategory()));
                    }
                    myFavButton.setBackgroundResource(R.drawable.ic_action_important);
                    Log.d("isfav", String.valueOf(cNode.isFav()));
                }
                userFavoriteNodes.clear();
                userFavoriteNodes = dbHandler.getUserAllNodes(1);
                for (UserNode userNode : userFavoriteNodes) {
                    Log.d("userNodeid", userNode.getId() + "_");
                    Log.d("ref id", userNode.getRefNodeId() + "_");
                }
            }
        });


        playlistButton = (ImageButton) findViewById(R.id.playlist_Button);
        playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks that AddToPlaylistFragment covers cNode, so the menu and done buttons
                // rebuild cNode's screens afterwards. The footer controls stay hidden while the
                // editor is open.
                isAddToPlaylist = true;
                addButton.setVisibility(View.GONE);
                screenfooter.setVisibility(View.GONE);
                myFavButton.setVisibility(View.GONE);
                playlistButton.setVisibility(View.GONE);

                doneButton.setVisibility(View.VISIBLE);

                AddToPlaylistFragment fragment = new AddToPlaylistFragment(ImpellaMainActivity.this, cNode.getId(), 1);
                replaceFragment(fragment);

                menuSelectorView.setText("Back");
                header.setText("My Playlists");
            }
        });

        // INVISIBLE keeps the two buttons' layout space, whereas GONE elsewhere removes it.
        if (tinyDB.getBoolean(Impella.AUTHORIZED)) {
            myFavButton.setVisibility(View.VISIBLE);
            playlistButton.setVisibility(View.VISIBLE);
        } else {
            myFavButton.setVisibility(View.INVISIBLE);
            playlistButton.setVisibility(View.INVISIBLE);
        }

        searchText = (ClearableEditText) findViewById(R.id.search_editText);

        searchButton = (Button) findViewById(R.id.search_button);
        searchButton.setTextColor(Color.parseColor("#FFFFFF"));
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text = searchText.getText().toString();
                // Empty text does nothing.
                if (text != null && !text.equals("")) {
                    Log.d("serach", text);
                    hideKeyboard();
                    // Clearing cNode makes the menu button open the drawer from the results.
                    cNode = null;
                    try {
                        // The search node has id -3 and type 6 and is created once in
                        // GetNewContents. getFragment hands it the text stored above. Any
                        // exception while loading or building ends in the not-found toast.
                        Node n = dbHandler.getNode(String.valueOf(-3), tinyDB.getBoolean(Impella.AUTHORIZED));
                        Fragment f = getFragment(n);
                        replaceFragment(f);
                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                    } catch (Exception e) {
                        Toast.makeText(ImpellaMainActivity.this, "Not found.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        prev = (TextView) findViewById(R.id.prev_textView);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (screenNodes != null) {
                    // The position moves first and is checked afterwards. Example with three
                    // screens at position 1: a press gives 0, next becomes active, prev is dimmed
                    // and screen 0 loads. A further press gives -1, which fails the check, so the
                    // step is undone and the position stays 0.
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
                        // loadScreen is called statically with the chosen node, and no new
                        // fragment is built or committed.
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
            public void onClick(View v) {
                if (screenNodes != null) {
                    // Example with three screens at position 1: a press gives 2, the last index,
                    // so prev becomes active and next is dimmed. A further press gives 3, which
                    // fails the check and is undone.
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
        // Writes the edits handed over by the last done callback, picked by playlistType. It then
        // returns to cNode when an editor was open over it.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneButton.setVisibility(View.GONE);
                // Type 0 writes one playlist's nodes and user nodes as given to onDonePressed. The
                // reload after the write only feeds the log.
                if (playlistType == 0) {
                    Log.d("playlistid", String.valueOf(playlistId) + "_");
                    dbHandler.updateMyPlaylistItems(playlistNodes);
                    dbHandler.updateUserPlaylistItems(userPlaylistItems);
                    List<UserNode> list = dbHandler.getUserPlaylistItems(3, String.valueOf(playlistId));
                    for (int i = 0; i < list.size(); i++) {
                        Log.d("refnode", list.get(i).getRefNodeId() + "_");
                        Log.d("parentid", list.get(i).getParentMenuId() + "_");
                        Log.d("nodeid", list.get(i).getNodeId() + "_");

                    }
                    if (isAddContent) {
                        Log.d("node name", cNode.getName());
                        Log.d("node id", String.valueOf(cNode.getId()));
                        Fragment fragment = getFragment(cNode);
                        replaceFragment(fragment);
                        isAddContent = false;
                    }
                } else if (playlistType == 1) {
                    // Type 1 writes each list in forPlaylistNodes together with the user node list
                    // at the same index. It does so only when onDoneForPlaylist reported a change.
                    if (ischange) {
                        Log.d("ischange", "true");
                        for (int i = 0; i < forPlaylistNodes.size(); i++) {
                            List<Node> list = forPlaylistNodes.get(i);
                            Log.d("deleted node", String.valueOf(pIdList.get(i)));
                            dbHandler.updateMyPlaylistItems(list);
                            dbHandler.updateUserPlaylistItems(userMyPlaylist.get(i));
                        }
                    }
                    // Same rebuild as the menu button's add-to-playlist branch, so both ways out
                    // land on the screen at sPos.
                    if (isAddToPlaylist) {
                        Log.d("node name", cNode.getName());
                        Log.d("node id", String.valueOf(cNode.getId()));
                        screenNodes = dbHandler.getAllNodes(String.valueOf(cNode.getId()), tinyDB.getBoolean(Impella.AUTHORIZED),1);
                        Collections.sort(screenNodes, new Comparator<Node>() {
                            @Override
                            public int compare(Node lhs, Node rhs) {
                                return Integer.compare(lhs.getNode_order(), rhs.getNode_order());
                            }
                        });
                        for (Node n : screenNodes) {
                            Log.d("id", String.valueOf(n.getId()));
                            Log.d("name", n.getName());
                            Log.d("parent", n.getParent_menu_id());
                        }
                        Fragment fragment = null;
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
                                        fragment = new WebFragment(screenNodes.get(i), ImpellaMainActivity.this);
                                    }
                                }
                            } else {
                                fragment = new WebFragment(screenNodes.get(0), ImpellaMainActivity.this);
                            }
                        } else {
                            fragment = new WebFragment(null, ImpellaMainActivity.this);
                        }

                        screenfooter.setVisibility(View.VISIBLE);
                        myFavButton.setVisibility(View.VISIBLE);
                        playlistButton.setVisibility(View.VISIBLE);


                        if (cNode.isFav()) {
                            myFavButton.setBackgroundResource(R.drawable.ic_action_important);
                            Log.d("isfav", String.valueOf(cNode.isFav()));
                        } else {
                            myFavButton.setBackgroundResource(R.drawable.ic_action_not_important);
                            Log.d("isfav", String.valueOf(cNode.isFav()));
                        }

                        menuSelectorView.setText("Back");
                        header.setText(cNode.getName());
                        replaceFragment(fragment);
                        isAddToPlaylist = false;
                    }
                }
            }
        });


        // Assigned after the listeners above are set up. Those listeners read it only when tapped,
        // which happens after onCreate returns.
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        // The receiver is registered here, once, and unregistered in onDestroy.
        filter = new IntentFilter(MediaDownloadReceiver.PROCESS_RESPONSE);
        // The default category is added, so a broadcast with this action and either no category or
        // only the default one matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new MediaDownloadReceiver();
        registerReceiver(receiver, filter);
    }


    /**
     * Marks the activity as not running, so a CheckUpdates reply that arrives later is dropped,
     * and closes the check dialog. getNewData is cleared so a check finishing after resume shows
     * no no-data dialog. The progress dialog is kept while mediaDownloaded marks a download, so it
     * is still up when the activity resumes.
     */
    @Override
    public void onPause() {
        Log.d("onPause", "true");
        isAppRunning = false;
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        getNewData = false;

        if (!tinyDB.getBoolean("mediaDownloaded")) {
            Log.d("MEDIA_DOWNLOAD", "false");
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        } else {
            Log.d("MEDIA_DOWNLOAD", "true");
        }

        super.onPause();
    }

    /**
     * Takes one of two paths, depending on mediaDownloaded. Without a download, it closes any
     * leftover progress dialog, sets preFragment to a web page, and builds the menu:
     * setDefaultMenu before the first download choice, setMenu after it. It then starts a check
     * when online. With a download marked, the menu is left as it is, and the progress dialog
     * closes only if MediaDownloadReceiver fired during the pause.
     */
    @Override
    protected void onResume() {
        Log.d("onResume", "true");
        isAppRunning = true;
        super.onResume();

        if (!tinyDB.getBoolean("mediaDownloaded")) {
            Log.d("MEDIA_DOWNLOAD", "false");
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            isCheckingDataFinished = false;

            preFragment = new WebFragment(1, Impella.QuadalixUrl, this);
            if (sharedpreferences.getBoolean("isFirstTime", true)) {
                Log.d("isFirstTime", "true");
                setDefaultMenu();
            } else {
                Log.d("isFirstTime", "false");
                setMenu();
            }

            // Offline, the check is marked finished so the account options stay usable.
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
            if (isDownloadingComplete) {
                isDownloadingComplete = false;

                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();
            }

            if (Util.isOnline(this)) {
                Log.d("checkinupdates", "true");
                isCheckingDataFinished = false;
                new CheckUpdates().execute();
            } else {
                Log.d("checkinupdates", "false");
                isCheckingDataFinished = true;
            }
        }

        closeOptionsMenu();
    }

    /**
     * Unregisters the receiver and closes the progress dialog. It then ends the process named
     * after the package plus ":service" and clears mediaDownloaded, so the next start does not
     * treat a download as still running. The loop stops at the first match.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("destroy", "true");
        unregisterReceiver(receiver);
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        for (ActivityManager.RunningAppProcessInfo service : ((ActivityManager) this.getSystemService(ACTIVITY_SERVICE)).getRunningAppProcesses()) {
            if ((this.getPackageName() + ":service").equals(service.processName)) {
                android.os.Process.killProcess(service.pid);
                tinyDB.putBoolean("mediaDownloaded", false);
                Log.d("service", "destroy");
                break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the drawer used before any content is downloaded. It has no content entries: Get New
     * Content at index 0, the four web pages, My Favorites and My Playlists when authorized, then
     * Account, Help and the version entry, which makes 8 or 10 entries. It then opens prevPosition
     * with the drawer closed.
     */
    private void setDefaultMenu() {
        navMenuTitles.clear();
        navMenuTitles.add("Get New Content");

        navMenuTitles.add("Go to Quadalix.com");
        navMenuTitles.add("Go to CardiogenicShock.com");
        navMenuTitles.add("Go to HeartRecovery.com");
        navMenuTitles.add("Go to ProtectedPCI.com");
        if (tinyDB.getBoolean(Impella.AUTHORIZED)) {
            navMenuTitles.add("My Favorites");
            navMenuTitles.add("My Playlists");
            myFavButton.setVisibility(View.VISIBLE);
            playlistButton.setVisibility(View.VISIBLE);
        } else {
            myFavButton.setVisibility(View.INVISIBLE);
            playlistButton.setVisibility(View.INVISIBLE);
        }

        navMenuTitles.add("Account");
        navMenuTitles.add("Help");
        navMenuTitles.add("Version " + pInfo.versionName + " (" + pInfo.versionCode + ")");

        for (String s : navMenuTitles) {
            Log.d("name", s);
        }
        mDrawerList.setAdapter(new ArrayAdapter<>(this, R.layout.menu_list_item, navMenuTitles));
        // Keeps the remembered entry off "Get New Content", so drawing the menu does not start a
        // check: 0 becomes 1, and any other index becomes 0. An entry past this shorter menu counts
        // as 0.
        if (navMenuTitles.size() <= prevPosition)
            prevPosition = 0;
        if (navMenuTitles.get(prevPosition).equals("Get New Content")) {
            if (prevPosition > 0)
                prevPosition = 0;
            else
                prevPosition = 1;
            Log.d("prev--", String.valueOf(prevPosition));
        }

        setFragment(prevPosition, false);

    }

    /**
     * Opens drawer entry position according to its text. Help starts an activity, Account opens
     * the options menu, and the version entry only hides controls; every other entry replaces the
     * content fragment. The drawer is opened or closed per isShowDrawer before any of that.
     */
    private void setFragment(int position, boolean isShowDrawer) {
        Fragment fragment;

        // The two entries that trigger actions are not remembered. Account and the version entry
        // are remembered.
        if (!navMenuTitles.get(position).equals("Get New Content") && !navMenuTitles.get(position).equals("Help")) {
            prevPosition = position;
            Log.d("prev2", String.valueOf(prevPosition));
        }
        if (isShowDrawer)
            mDrawerLayout.openDrawer(Gravity.LEFT);
        else
            mDrawerLayout.closeDrawer(Gravity.LEFT);

        // All footer and edit controls are hidden first; each branch, or getFragment, shows what
        // its screen needs.
        screenfooter.setVisibility(View.GONE);
        myFavButton.setVisibility(View.GONE);
        playlistButton.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
        if (!navMenuTitles.get(position).equals("Version " + pInfo.versionName + " (" + pInfo.versionCode + ")")) {

            if (navMenuTitles.get(position).equals("Help")) {
                Intent i = new Intent(ImpellaMainActivity.this, OnboardingActivity.class).putExtra("isFromMain", true);
                startActivity(i);

            } else if (navMenuTitles.get(position).equals("Account")) {
                // invalidateOptionsMenu makes onCreateOptionsMenu run again, so the menu matches
                // the current token before it opens.
                invalidateOptionsMenu();
                openOptionsMenu();
            } else {
                if (navMenuTitles.get(position).equals("Go to Quadalix.com")) {
                    // Each web entry shows its page, puts the page URL in the header and sends its
                    // title as the analytics screen name.
                    fragment = new WebFragment(1, Impella.QuadalixUrl, ImpellaMainActivity.this);
                    menuSelectorView.setText("Back");
                    header.setText(Impella.QuadalixUrl);
                    t.setScreenName("Go to Quadalix.com");
                    // Send a screen view.
                    t.send(new HitBuilders.ScreenViewBuilder().build());
                } else if (navMenuTitles.get(position).equals("Go to CardiogenicShock.com")) {
                    fragment = new WebFragment(1, Impella.CardiogenicShockUrl, ImpellaMainActivity.this);
                    menuSelectorView.setText("Back");
                    header.setText(Impella.CardiogenicShockUrl);
                    t.setScreenName("Go to CardiogenicShock.com");
                    // Send a screen view.
                    t.send(new HitBuilders.ScreenViewBuilder().build());
                } else if (navMenuTitles.get(position).equals("Go to HeartRecovery.com")) {
                    fragment = new WebFragment(1, Impella.HeartRecoveryUrl, ImpellaMainActivity.this);
                    menuSelectorView.setText("Back");
                    header.setText(Impella.HeartRecoveryUrl);
                    t.setScreenName("Go to HeartRecovery.com");
                    // Send a screen view.
                    t.send(new HitBuilders.ScreenViewBuilder().build());
                } else if (navMenuTitles.get(position).equals("Go to ProtectedPCI.com")) {
                    fragment = new WebFragment(1, Impella.ProtectedPCI, ImpellaMainActivity.this);
                    menuSelectorView.setText("Back");
                    header.setText(Impella.ProtectedPCI);
                    t.setScreenName("Go to ProtectedPCI.com");
                    // Send a screen view.
                    t.send(new HitBuilders.ScreenViewBuilder().build());

                } else if (navMenuTitles.get(position).equals("Get New Content")) {
                    // getNewData makes a reply with nothing new show a dialog, and isNewData makes
                    // the next setMenu show the drawer. isFirstTime is cleared here even before
                    // any data arrives, so later menus come from setMenu. A blank Fragment fills
                    // the content area, also when offline.
                    getNewData = true;
                    isNewData = true;
                    if (Util.isOnline(this)) {
                        new CheckUpdates().execute();
                        if (sharedpreferences.getBoolean("isFirstTime", true)) {
                            editor.putBoolean("isFirstTime", false);
                            editor.commit();
                        }
                    } else {
                        Toast.makeText(ImpellaMainActivity.this, "No internet connection.", Toast.LENGTH_LONG).show();
                    }
                    fragment = new Fragment();
                    t.setScreenName("Get New Content");
                    // Send a screen view.
                    t.send(new HitBuilders.ScreenViewBuilder().build());
                } else if (navMenuTitles.get(position).equals("My Playlists")) {
                    Log.d("mode", String.valueOf(mode));

                    // mode 0 makes the add button create playlists; -1 is the id of the My
                    // Playlists node.
                    mode = 0;
                    cNode = null;
                    fragment = new MainFragment(-1, ImpellaMainActivity.this, null,1);
                    addButton.setVisibility(View.VISIBLE);
                    header.setText("My Playlists");

                } else if (navMenuTitles.get(position).equals("My Favorites")) {
                    cNode = null;
                    // -2 is the id of the My Favorites node.
                    fragment = new MainFragment(-2, ImpellaMainActivity.this, null,1);
                    header.setText("My Favorites");
                } else {
                    // Content entries share their index with parentNodes; see setMenu. A screen
                    // list opened from here starts at its first screen.
                    sPos = 0;
                    cNode = parentNodes.get(position);
                    fragment = getFragment(cNode);
                }
                replaceFragment(fragment);
            }
        }

    }

    /**
     * Picks the fragment for a node by its type. As a side effect it sets the header, the menu
     * button label and the footer controls, and for screen lists also screenNodes and
     * screenPosition, so callers commit the result with replaceFragment. Type 0 lists children,
     * type 1 shows screens, types 4, 5 and 6 show playlists, favorites and search, and any other
     * type gives a blank Fragment. Type 3 nodes in the drawer are replaced in setMenu before they
     * get here.
     */
    private Fragment getFragment(Node node) {
        Fragment fragment = null;
        // Hidden first, so a screen shows only what its branch turns on.
        screenfooter.setVisibility(View.GONE);
        myFavButton.setVisibility(View.GONE);
        playlistButton.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);

        int type = node.getType();
        Log.d("node name", node.getName());
        t.setScreenName(node.getName());
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
        switch (type) {
            case 0:
                fragment = new MainFragment(node.getId(), ImpellaMainActivity.this, null,1);
                // The label only reads Menu or Back; the menu button decides by cNode and its
                // level, not by this text.
                menuSelectorView.setText("Menu");
                header.setText(node.getName());
                Log.d("mode", String.valueOf(mode));
                if (mode == 1)
                    addButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                // Premium screens need both a token and the authorized flag. Without a token the
                // user is offered sign-in; with a token but no authorization, an email request. In
                // both cases preFragment is returned, so the screen that was showing is committed
                // again.
                if (node.getIs_premium()) {

                    if (tinyDB.getString(Impella.AUTH_TOKEN).equals("")) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Access denied");
                        builder.setMessage("Access to premium content is restricted. Please Sign-Up/Sign-In to receive premium content.")
                                .setCancelable(false)
                                .setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        })
                                .setPositiveButton("Sign-Up/Sign-In", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        Intent i = new Intent(ImpellaMainActivity.this, SignInActivity.class);
                                        startActivity(i);
                                        // finish closes this activity, so the sign-in screen takes
                                        // its place.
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
                            builder.setMessage("Access to premium content is restricted.  Please contact appsupport@mail.example to request assistance.")
                                    .setCancelable(false)
                                    .setNegativeButton("Cancel",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            })
                                    .setPositiveButton("Send email", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                            // The chooser lets the user pick any app that handles
                                            // ACTION_SEND for this type.
                                            emailIntent.setType("application/octet-stream");
                                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"appsupport@mail.example"});
                                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Premium Content Support Request");
                                            emailIntent.putExtra(Intent.EXTRA_TEXT, "Access to premium content is requested.");
                                            ImpellaMainActivity.this.startActivity(Intent.createChooser(emailIntent, "Send Email Using: "));
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.setCancelable(false);
                            alert.show();
                            fragment = preFragment;
                        } else {

                            screenNodes = dbHandler.getAllNodes(String.valueOf(node.getId()), tinyDB.getBoolean(Impella.AUTHORIZED),1);
                            Collections.sort(screenNodes, new Comparator<Node>() {
                                @Override
                                public int compare(Node lhs, Node rhs) {
                                    return Integer.compare(lhs.getNode_order(), rhs.getNode_order());
                                }
                            });

                            for (Node n : screenNodes) {
                                Log.d("id", String.valueOf(n.getId()));
                                Log.d("name", n.getName());
                                Log.d("parent", n.getParent_menu_id());
                            }

                            // Example: screens with node_order 4, 1 and 7 sort to 1, 4, 7. With
                            // sPos 0, the screen with order 1 shows at position 0. With sPos 7,
                            // position 2 shows, prev becomes active and next is dimmed. With no
                            // screens at all, the WebFragment is built with null.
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
                                            fragment = new WebFragment(screenNodes.get(i), ImpellaMainActivity.this);
                                        }
                                    }
                                } else {
                                    fragment = new WebFragment(screenNodes.get(0), ImpellaMainActivity.this);
                                }
                            } else {
                                fragment = new WebFragment(null, ImpellaMainActivity.this);
                            }

                            // A node whose mode is the string "5" gets no footer, so prev, next,
                            // favorite and playlist stay hidden. matches with the plain pattern
                            // "5" accepts only that exact text.
                            if (!node.getMode().matches("5")) {
                                screenfooter.setVisibility(View.VISIBLE);

                                // The favorite and playlist buttons need the authorized flag. When
                                // unauthorized they keep their space but cannot be seen.
                                if (tinyDB.getBoolean(Impella.AUTHORIZED)) {
                                    myFavButton.setVisibility(View.VISIBLE);
                                    playlistButton.setVisibility(View.VISIBLE);
                                } else {
                                    myFavButton.setVisibility(View.INVISIBLE);
                                    playlistButton.setVisibility(View.INVISIBLE);
                                }
                            }

                            if (node.isFav()) {
                                myFavButton.setBackgroundResource(R.drawable.ic_action_important);
                                Log.d("isfav", String.valueOf(node.isFav()));
                            } else {
                                myFavButton.setBackgroundResource(R.drawable.ic_action_not_important);
                                Log.d("isfav", String.valueOf(node.isFav()));
                            }
                            menuSelectorView.setText("Back");
                            header.setText(node.getName());
                        }
                    }
                } else {

                    // Non-premium screens follow the same steps as the authorized branch above.
                    screenNodes = dbHandler.getAllNodes(String.valueOf(node.getId()), tinyDB.getBoolean(Impella.AUTHORIZED),1);
                    Collections.sort(screenNodes, new Comparator<Node>() {
                        @Override
                        public int compare(Node lhs, Node rhs) {
                            return Integer.compare(lhs.getNode_order(), rhs.getNode_order());
                        }
                    });
                    for (Node n : screenNodes) {
                        Log.d("id", String.valueOf(n.getId()));
                        Log.d("name", n.getName());
                        Log.d("parent", n.getParent_menu_id());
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
                                    fragment = new WebFragment(screenNodes.get(i), ImpellaMainActivity.this);
                                }
                            }
                        } else {
                            fragment = new WebFragment(screenNodes.get(0), ImpellaMainActivity.this);
                        }
                    } else {
                        fragment = new WebFragment(null, ImpellaMainActivity.this);
                    }

                    if (!node.getMode().matches("5")) {
                        screenfooter.setVisibility(View.VISIBLE);

                        if (tinyDB.getBoolean(Impella.AUTHORIZED)) {
                            myFavButton.setVisibility(View.VISIBLE);
                            playlistButton.setVisibility(View.VISIBLE);
                        } else {
                            myFavButton.setVisibility(View.INVISIBLE);
                            playlistButton.setVisibility(View.INVISIBLE);
                        }
                    }

                    if (node.isFav()) {
                        myFavButton.setBackgroundResource(R.drawable.ic_action_important);
                        Log.d("isfav", String.valueOf(node.isFav()));
                    } else {
                        myFavButton.setBackgroundResource(R.drawable.ic_action_not_important);
                        Log.d("isfav", String.valueOf(node.isFav()));
                    }
                    menuSelectorView.setText("Back");
                    header.setText(node.getName());
                }
                break;
            case 4:
                // Type 4 is the My Playlists node; mode 0 makes the add button create a playlist.
                mode = 0;
                Log.d("mode", String.valueOf(mode));

                fragment = new MainFragment(-1, ImpellaMainActivity.this, null,1);
                addButton.setVisibility(View.VISIBLE);
                menuSelectorView.setText("Menu");
                header.setText("My Playlists");
                break;
            case 5:
                fragment = new MainFragment(-2, ImpellaMainActivity.this, null,1);
                header.setText("My Favorites");
                break;
            case 6:
                // Type 6 is the search node; it uses the text stored by the search button.
                fragment = new MainFragment(-3, ImpellaMainActivity.this, text,1);
                header.setText("Search Menu");
                break;
            default:
                // Any other type, type 3 included, gives an empty Fragment.
                fragment = new Fragment();
                break;
        }

        return fragment;
    }

    /**
     * Commits the fragment into the container and records it in preFragment. A null fragment is
     * replaced by the fallback web page, with the drawer opened and every footer control hidden.
     * getFragment returns null only when a screen list has no node_order equal to sPos.
     */
    private void replaceFragment(Fragment fragment) {
        if (fragment == null) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
            screenfooter.setVisibility(View.GONE);
            myFavButton.setVisibility(View.GONE);
            playlistButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);
            fragment = new WebFragment(1, Impella.QuadalixUrl, ImpellaMainActivity.this);
            menuSelectorView.setText("Back");
            header.setText(Impella.QuadalixUrl);
        }
        preFragment = fragment;
        // Insert the fragment by replacing any existing fragment
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_place, fragment);
        // commitAllowingStateLoss lets the commit go ahead after the activity state has been
        // saved, as when an AsyncTask finishes in the background, instead of throwing. Such a
        // commit may be lost if the activity is recreated.
        fragmentTransaction.commitAllowingStateLoss();


    }

    @Override
    public void onAttachedToWindow() {


    }


    @Override
    public void onClick(Node n) {
    }


    /**
     * Node.DownloadListener callback, handled the same way as MediaDownloadReceiver. It closes the
     * progress dialog. When the success dialog is dismissed, it rebuilds the drawer with setMenu
     * and continues a pending sync with a pull.
     */
    @Override
    public void onDownloadingComplete() {
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Success");
        builder.setMessage("Data downloaded")
                .setCancelable(false)
                .setNeutralButton("Dismiss",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Clearing the adapter empties the old list before setMenu
                                // installs a new adapter.
                                ArrayAdapter mAdapter = ((ArrayAdapter) mDrawerList.getAdapter());
                                if (mAdapter != null) {
                                    mAdapter.clear();
                                    mAdapter.notifyDataSetChanged();
                                }
                                setMenu();

                                // With a sync pending, the pull runs with isPullFirst set, so a
                                // push and a second pull follow it.
                                if (isSync) {
                                    isSync = false;
                                    if (Util.isOnline(ImpellaMainActivity.this)) {
                                        isPullFirst = true;
                                        new PullUserNodesFromServer().execute();
                                    } else {
                                        Toast.makeText(ImpellaMainActivity.this, "No internet connection.", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Handles drawer taps. It hides the keyboard and dims prev and next, which getFragment turns
     * on again for screen lists. It records syncPos and getNewPos and clears the isQSV flag, so
     * setMenu does not jump to the node it looks up by name. Finally it opens the entry with the
     * drawer closed.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            hideKeyboard();
            prev.setTextColor(Color.parseColor("#C0C0C0"));
            next.setTextColor(Color.parseColor("#C0C0C0"));
            Log.d("prev0", String.valueOf(position));
            if (!navMenuTitles.get(position).equals("Account"))
                syncPos = position;

            if (!navMenuTitles.get(position).equals("Get New Content") && !navMenuTitles.get(position).equals("Help"))
                getNewPos = position;

            Impella.isQSV = false;
            setFragment(position, false);
        }
    }

    /**
     * Builds the drawer from the database. The top-level nodes, those with parent id "null", come
     * first, sorted by node_order; the fixed entries follow as in setDefaultMenu. Content entries
     * and parentNodes share indices because a name is added only for a node that stays in
     * parentNodes. The method then picks the entry to open from the isQSV flag and the download
     * and launch flags.
     */
    private void setMenu() {

        Log.d("is Authorized", tinyDB.getBoolean(Impella.AUTHORIZED) + "_");
        navMenuTitles.clear();
        parentNodes = dbHandler.getAllNodes("null", tinyDB.getBoolean(Impella.AUTHORIZED),1);
        Collections.sort(parentNodes, new Comparator<Node>() {
            @Override
            public int compare(Node lhs, Node rhs) {
                return Integer.compare(lhs.getNode_order(), rhs.getNode_order());
            }
        });
        List<Node> list = new ArrayList<>();
        for (int i = 0; i < parentNodes.size(); i++) {
            Node n = parentNodes.get(i);

            // Reference nodes are replaced by the node they point to
            if (n.getType() == 3) {

                // The referenced node takes the reference's parent and level, so it is placed, and
                // stepped back from, as the reference was.
                Node node = dbHandler.getNode(n.getRef_node_id(), tinyDB.getBoolean(Impella.AUTHORIZED));
                node.setParent_menu_id(n.getParent_menu_id());
                node.setLevel(n.getLevel());
                parentNodes.set(i, node);
                n = node;

            }
            Log.d("id", String.valueOf(n.getId()));
            Log.d("name", n.getName());
            Log.d("parent", n.getParent_menu_id());
            Log.d("ispremium", n.getIs_premium() + "_");
            Log.d("category", String.valueOf(n.getCategory()));
            // The local nodes -1, -2 and -3 are kept out of the content part of the drawer, since
            // fixed entries and the search button reach them. They are removed after the loop so
            // indices do not shift during it.
            if (n.getId() == -1) {
                list.add(n);
            } else if (n.getId() == -2) {
                list.add(n);
            } else if (n.getId() == -3) {
                list.add(n);
            } else
                navMenuTitles.add(n.getName());

        }
        for (Node n : list) {
            parentNodes.remove(n);
        }
        navMenuTitles.add("Get New Content");

        navMenuTitles.add("Go to Quadalix.com");
        navMenuTitles.add("Go to CardiogenicShock.com");
        navMenuTitles.add("Go to HeartRecovery.com");
        navMenuTitles.add("Go to ProtectedPCI.com");
        if (tinyDB.getBoolean(Impella.AUTHORIZED)) {
            navMenuTitles.add("My Favorites");
            navMenuTitles.add("My Playlists");
            myFavButton.setVisibility(View.VISIBLE);
            playlistButton.setVisibility(View.VISIBLE);
        } else {
            myFavButton.setVisibility(View.INVISIBLE);
            playlistButton.setVisibility(View.INVISIBLE);
        }

        navMenuTitles.add("Account");
        navMenuTitles.add("Help");
        navMenuTitles.add("Version " + pInfo.versionName + " (" + pInfo.versionCode + ")");
        Log.d("prevPos", String.valueOf(prevPosition));
        for (String s : navMenuTitles) {
            Log.d("name", s);
        }
        mDrawerList.setAdapter(new ArrayAdapter<>(this, R.layout.menu_list_item, navMenuTitles));

        Log.d("prev", String.valueOf(prevPosition));

        // Example: prevPosition 11 in a new list of 10 entries falls to 0, and becomes 1 if entry
        // 0 is Get New Content, which happens when there are no content nodes. If shrinking
        // content puts Get New Content at prevPosition 3, prevPosition falls to 0.
        if (navMenuTitles.size() > prevPosition) {


            if (navMenuTitles.get(prevPosition).equals("Get New Content")) {
                if (prevPosition > 0)
                    prevPosition = 0;
                else
                    prevPosition = 1;
                Log.d("prev", String.valueOf(prevPosition));
            }
        } else {
            prevPosition = 0;
            if (navMenuTitles.get(prevPosition).equals("Get New Content")) {
                prevPosition = 1;

                Log.d("prev", String.valueOf(prevPosition));
            }
        }

        // Looks up the level-1 node with that exact name and opens it directly. If none exists,
        // the remembered entry opens instead.
        if (Impella.isQSV) {
            dbHandler = new DBHandler(this);
            List<Node> nodes = dbHandler.getSearchNodeByNameAndLevel("Quick Skills Videos (QSV)", "1");
            if (!nodes.isEmpty()) {
                Node n = nodes.get(0);
                Fragment f = new Fragment();
                f = getFragment(n);
                replaceFragment(f);
            } else
                setFragment(prevPosition, false);
        } else if (isImpellaUpdates) {
            // After a download that brought a mode "5" node, index 0 opens, which is the first
            // content entry when any exist. The launch flag is cleared as well.
            isImpellaUpdates = false;
            isFirstLaunch = false;
            Log.d("prevpos1", String.valueOf(prevPosition));
            prevPosition = 0;
            setFragment(prevPosition, false);
        } else if (isFirstLaunch) {
            // The first build after launch opens the remembered entry with the drawer closed. A
            // build after Get New Content shows the drawer. Any other build also shows it and sets
            // getNewPos.
            isFirstLaunch = false;
            setFragment(prevPosition, false);
        } else if (isNewData) {
            isNewData = false;
            setFragment(prevPosition, true);
        } else
            setFragment(getNewPos = prevPosition, true);
    }


    /**
     * node_order of the screen a screen list starts on; 0 opens the first screen. onBackPressed
     * sets it, and the content branch of setFragment resets it to 0.
     */
    int sPos = 0;

    /**
     * Called by fragments when a node is opened. parentNode becomes the parent for the menu button
     * and spos the node_order of the screen to start at. mode is copied before the screen is built,
     * since getFragment reads it.
     */
    @Override
    public void onBackPressed(Node parentNode, Node node, int spos, int mode) {
        Log.d("level", node.getLevel());
        pNode = parentNode;
        cNode = node;
        sPos = spos;
        this.mode = mode;
        Log.d("mode", String.valueOf(mode));

        Log.d("spos", String.valueOf(spos));
        // Both controls are dimmed first; getFragment turns them on for the new screen list as its
        // position allows.
        prev.setTextColor(Color.parseColor("#C0C0C0"));
        next.setTextColor(Color.parseColor("#C0C0C0"));

        Fragment fragment = getFragment(cNode);
        replaceFragment(fragment);
    }

    @Override
    public void onDonePressed(int id, List<Node> nodes, List<UserNode> list, int type) {

        // Only stores the data. Nothing is written until the done button is pressed, and a later
        // call replaces what is stored here.
        playlistId = id;
        playlistNodes = nodes;
        userPlaylistItems = list;
        playlistType = type;
    }

    @Override
    public void onDoneForPlaylist(List<List<Node>> nodes, List<List<UserNode>> list, List<Integer> id, int type, boolean isChange) {

        // A later call of either done callback replaces playlistType, so the done button writes
        // whichever data arrived last.
        forPlaylistNodes = nodes;
        userMyPlaylist = list;
        pIdList = id;
        playlistType = type;
        ischange = isChange;
    }


    /**
     * Asks the server whether content newer than the stored timestamp exists. Then, on the UI
     * thread, it chooses between offering a download, reporting that there is nothing new, and
     * just redrawing the menu.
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

            Map<String, String> params = new HashMap<>();
            // The stored timestamp is sent, with a fixed early default until the first download
            // stores one. is_first is added until a download has parsed. A token, when present,
            // goes with authorized_status 1.
            params.put("timestamp", sharedpreferences.getString("timestamp", "1990-06-10 12:17:00"));
            params.put("app_id", "1");
            params.put("ignore_data", "1");
            if (!tinyDB.getBoolean(Impella.IS_FIRST_TIME_UPDATE)) {
                params.put("is_first", "1");
            }
            if (tinyDB.getString(Impella.AUTH_TOKEN).equals("")) {
                jsonStr = sh.makeServiceCall(Impella.DataUrl, ServiceHandler.GET, params, null);
            } else {
                params.put("authorized_status", "1");
                jsonStr = sh.makeServiceCall(Impella.DataUrl, ServiceHandler.GET, params, tinyDB.getString(Impella.AUTH_TOKEN));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Marked finished even when the reply is then dropped, so the account options work
            // again after a pause.
            isCheckingDataFinished = true;
            // A reply arriving while paused, or a failed call that left jsonStr null, changes
            // nothing further.
            if (isAppRunning) {


                if (jsonStr != null) {
                    try {
                        JSONObject r = new JSONObject(jsonStr);
                        if (r.getString("Status").equals("Success")) {
                            JSONObject dataObj = r.getJSONObject("Data");
                            // The authorized flag is taken from the reply only when a token
                            // exists; without one, the stored value is kept.
                            if (!tinyDB.getString(Impella.AUTH_TOKEN).equals("")) {
                                tinyDB.putBoolean(Impella.AUTHORIZED, dataObj.getBoolean("authorized"));
                            }

                            // With new data, the user is asked before GetNewContents starts; the
                            // first download and later ones differ only in the message. Yes or
                            // Download records the current authorization, starts the download and
                            // clears isFirstTime. No or Cancel redraws the menu where needed and
                            // ends a pending sync with a warning.
                            if (dataObj.getBoolean("Available")) {
                                getNewData = false;

                                // Check if this is first launch of app
                                if (sharedpreferences.getBoolean("isFirstTime", true)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage("Download Data From Server?")
                                            .setCancelable(false)
                                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    isAuthorizationChange = tinyDB.getBoolean(Impella.AUTHORIZED);
                                                    if (Util.isOnline(ImpellaMainActivity.this)) {
                                                        new GetNewContents().execute();
                                                        if (sharedpreferences.getBoolean("isFirstTime", true)) {
                                                            editor.putBoolean("isFirstTime", false);
                                                            editor.commit();
                                                        }
                                                    } else {
                                                        Toast.makeText(ImpellaMainActivity.this, "No internet connection.", Toast.LENGTH_LONG).show();
                                                    }

                                                }
                                            })
                                            .setNegativeButton("NO",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {

                                                            // Before any download the default menu is drawn, and
                                                            // at launch the database menu; otherwise the screen
                                                            // stays as it is.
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
                                                                builder.setMessage("You need to download updated data before you can do synchronization.")
                                                                        .setCancelable(false)
                                                                        .setNeutralButton("Ok",
                                                                                new DialogInterface.OnClickListener() {
                                                                                    public void onClick(DialogInterface dialog, int id) {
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
                                    builder.setMessage("New Data Available")
                                            .setCancelable(false)
                                            .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    isAuthorizationChange = tinyDB.getBoolean(Impella.AUTHORIZED);
                                                    if (Util.isOnline(ImpellaMainActivity.this)) {
                                                        new GetNewContents().execute();
                                                        if (sharedpreferences.getBoolean("isFirstTime", true)) {
                                                            editor.putBoolean("isFirstTime", false);
                                                            editor.commit();
                                                        }
                                                    } else {
                                                        Toast.makeText(ImpellaMainActivity.this, "No internet connection.", Toast.LENGTH_LONG).show();
                                                    }

                                                }
                                            })
                                            .setNegativeButton("Cancel",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {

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
                                                                builder.setMessage("You need to download updated data before you can do synchronization.")
                                                                        .setCancelable(false)
                                                                        .setNeutralButton("Ok",
                                                                                new DialogInterface.OnClickListener() {
                                                                                    public void onClick(DialogInterface dialog, int id) {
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
                                // When there is no new data, a check started by the user from Get
                                // New Content or synchronize shows a dialog and continues after
                                // it; a check from onResume continues at once. Either way the menu
                                // follows the same rule: the default menu before any download;
                                // authorizationChange when the authorized flag changed; otherwise
                                // setMenu at launch, or the entry at getNewPos.
                                if (getNewData) {
                                    getNewData = false;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage("No new data to fetch.")
                                            .setCancelable(false)
                                            .setNeutralButton("Dismiss",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                            if (sharedpreferences.getBoolean("isFirstTime", true)) {
                                                                setDefaultMenu();
                                                            } else if (isFirstLaunch) {
                                                                if (isAuthorizationChange != tinyDB.getBoolean(Impella.AUTHORIZED))
                                                                    authorizationChange();
                                                                else
                                                                    setMenu();
                                                            } else {
                                                                if (isAuthorizationChange != tinyDB.getBoolean(Impella.AUTHORIZED))
                                                                    authorizationChange();
                                                                else
                                                                    setFragment(getNewPos, false);
                                                            }

                                                            // A pending sync continues here because there is
                                                            // nothing to download first.
                                                            if (isSync) {
                                                                isSync = false;
                                                                if (Util.isOnline(ImpellaMainActivity.this)) {
                                                                    isPullFirst = true;
                                                                    new PullUserNodesFromServer().execute();
                                                                } else {
                                                                    Toast.makeText(ImpellaMainActivity.this, "No internet connection.", Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        }
                                                    });
                                    alertDialog = builder.create();
                                    alertDialog.show();
                                } else {
                                    if (sharedpreferences.getBoolean("isFirstTime", true)) {
                                        setDefaultMenu();
                                    } else if (isFirstLaunch) {
                                        if (isAuthorizationChange != tinyDB.getBoolean(Impella.AUTHORIZED))
                                            authorizationChange();
                                        else
                                            setMenu();
                                    } else {
                                        if (isAuthorizationChange != tinyDB.getBoolean(Impella.AUTHORIZED))
                                            authorizationChange();
                                        else
                                            setFragment(getNewPos, false);
                                    }
                                }
                            }
                        } else {
                            // For a status other than Success, the Detail object's error message
                            // is logged. A reply lacking the expected keys ends in the
                            // JSONException handler.
                            JSONObject detailObj = r.getJSONObject("Detail");
                            Log.e("ServiceHandler", detailObj.getString("Error Message"));
                        }
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Downloads content, stores it and creates the local nodes. onPreExecute raises
     * mediaDownloaded before the request, so onPause and onResume keep the progress dialog up
     * while the task runs.
     */
    private class GetNewContents extends AsyncTask<Void, Void, Void> {
        // Set once the reply has parsed, which also starts the media download.
        private boolean parsed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(ImpellaMainActivity.this);
            pDialog.setMessage("Downloading...");
            pDialog.setCancelable(false);
            pDialog.show();

            tinyDB.putBoolean("mediaDownloaded", true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();
            Log.d("timestamp", sharedpreferences.getString("timestamp", "1990-01-01 12:00:00"));

            Map<String, String> params = new HashMap<>();
            params.put("timestamp", sharedpreferences.getString("timestamp", "1990-06-10 12:17:00"));
            params.put("app_id", "1");
            // Same parameters as the check, except that ignore_data is 0 and no token is sent.
            params.put("ignore_data", "0");
            if (!tinyDB.getBoolean(Impella.IS_FIRST_TIME_UPDATE)) {
                params.put("is_first", "1");
            }

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(Impella.DataUrl, ServiceHandler.GET, params, null);

            if (jsonStr != null) {
                List<List<Node>> n = Node.getNodes(jsonStr, ImpellaMainActivity.this);
                // Node.getNodes returns a list of lists. Any non-empty result counts as parsed,
                // and its first three lists are written only when none of them is null.
                if (!n.isEmpty()) {
                    parsed = true;
                    // From now on, checks and downloads leave out is_first.
                    if (!tinyDB.getBoolean(Impella.IS_FIRST_TIME_UPDATE)) {
                        tinyDB.putBoolean(Impella.IS_FIRST_TIME_UPDATE, true);
                    }
                    if (n.get(0) != null && n.get(1) != null && n.get(2) != null) {
                        dbHandler.updateNodes(n.get(0));
                        dbHandler.updateNodes(n.get(1));
                        dbHandler.updateNodes(n.get(2));
                        // A mode "5" node in the first list raises the flag that makes setMenu
                        // open index 0. It also clears the isQSV flag, so that setMenu branch is
                        // the one taken.
                        for (Node node : n.get(0)) {
                            if (node.getMode().matches("5")) {
                                isImpellaUpdates = true;
                                Impella.isQSV = false;
                                break;
                            }
                        }
                        // The local playlist, favorites and search nodes are created only once
                        if (!sharedpreferences.getBoolean("nodeHasAdded", false)) {
                            List<Node> addedNodes = new ArrayList<>();

                            Node node = new Node();
                            node.setId(-1);
                            node.setType(4);
                            node.setName("My Playlists");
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
                            addedNodes.add(node);

                            Node node1 = new Node();
                            node1.setId(-2);
                            node1.setType(5);
                            node1.setName("My Favorites");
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
                            addedNodes.add(node1);


                            Node node2 = new Node();
                            node2.setId(-3);
                            node2.setType(6);
                            node2.setName("Search");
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
                            addedNodes.add(node2);
                            dbHandler.addCreatedNodes(addedNodes);

                            editor.putBoolean("nodeHasAdded", true);
                            editor.commit();
                        }
                        // Node.getTimestamp is read only after getNodes has run. An empty value
                        // leaves the stored timestamp in place, so the next request sends the old
                        // one again.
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
            // After a parsed reply the progress dialog from onPreExecute is not closed here.
            // onDownloadingComplete or MediaDownloadReceiver closes it.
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
     * Copies the current authorized flag into isAuthorizationChange, so the next check does not
     * report the same change again, and tells the user whether access was gained or removed. When
     * the dialog closes, setMenu rebuilds the menu, which adds or drops My Favorites and My
     * Playlists.
     */
    private void authorizationChange() {
        isAuthorizationChange = tinyDB.getBoolean(Impella.AUTHORIZED);


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (isAuthorizationChange) {
            builder.setMessage("You now have access to premium content and advanced features.")
                    .setCancelable(false)
                    .setNeutralButton("Dismiss",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    setMenu();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            builder.setMessage("Your access to premium content and advanced features has been removed.")
                    .setCancelable(false)
                    .setPositiveButton("Send email", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            setMenu();
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("application/octet-stream");
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"appsupport@mail.example"});
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Premium Content Support Request");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, "Access to premium content is requested.");
                            ImpellaMainActivity.this.startActivity(Intent.createChooser(emailIntent, "Send Email Using: "));
                        }
                    })
                    .setNegativeButton("Dismiss",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    setMenu();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();

        }
    }


    /**
     * Handles the broadcast with action PROCESS_RESPONSE, registered in onCreate. It sets
     * isDownloadingComplete so onResume can close a progress dialog left over from a pause.
     */
    public class MediaDownloadReceiver extends BroadcastReceiver {
        /**
         * The action matched by the filter set up in onCreate; a broadcast with any other action
         * string does not reach this receiver.
         */
        public static final String PROCESS_RESPONSE = "com.algotrek.impella.avtivitiy.intent.action.PROCESS_RESPONSE";

        @Override
        public void onReceive(Context context, Intent intent) {

            // Read in onResume, which closes a progress dialog left from a pause and clears this
            // flag.
            isDownloadingComplete = true;
            Log.d("isDownloadingComplete", "true");

            if (pDialog != null && pDialog.isShowing())
                pDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Success");
            builder.setMessage("Data downloaded")
                    .setCancelable(false)
                    .setNeutralButton("Dismiss",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    ArrayAdapter mAdapter = ((ArrayAdapter) mDrawerList.getAdapter());
                                    if (mAdapter != null) {
                                        mAdapter.clear();
                                        mAdapter.notifyDataSetChanged();
                                    }
                                    setMenu();

                                    // As in onDownloadingComplete, a pending sync continues with
                                    // the first pull.
                                    if (isSync) {
                                        isSync = false;
                                        if (Util.isOnline(ImpellaMainActivity.this)) {
                                            isPullFirst = true;
                                            new PullUserNodesFromServer().execute();
                                        } else {
                                            Toast.makeText(ImpellaMainActivity.this, "No internet connection.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Fetches the user node changes since the stored user node timestamp, using the auth token. It
     * applies them to the database and stores the new timestamp. The first pull of a sync then
     * starts a push; any other successful pull shows a success dialog.
     */
    public class PullUserNodesFromServer extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ImpellaMainActivity.this);
            pDialog.setMessage("Downloading...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            ServiceHandler sh = new ServiceHandler();
            Log.d(Util.UserNodeTimeStamp, sharedpreferences.getString(Util.UserNodeTimeStamp, "1990-01-01 12:00:00"));

            Map<String, String> params = new HashMap<>();
            // The stored user node timestamp is sent under Util.Timestamp, with a fixed early
            // default before the first pull.
            params.put(Util.Timestamp, sharedpreferences.getString(Util.UserNodeTimeStamp, "1990-06-10 12:17:00"));

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(Impella.UserNodeData, ServiceHandler.GET, params, tinyDB.getString(Impella.AUTH_TOKEN));
            return jsonStr;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            super.onPostExecute(jsonStr);
            // The dialog is closed whatever the reply, and before a push, which shows its own
            // dialog in the same pDialog field.
            if (pDialog.isShowing())
                pDialog.dismiss();
            if (jsonStr != null) {

                List<List<UserNode>> list = new ArrayList<>();

                try {
                    JSONObject r = new JSONObject(jsonStr);
                    if (r.has(Util.Status)) {
                        if (r.getString(Util.Status).equals(Util.Success)) {

                            if (r.has(Util.Data)) {
                                JSONObject obj = r.getJSONObject(Util.Data);
                                // Changes are applied only when the reply carries a time, since
                                // that time becomes the next request's timestamp. The modified and
                                // created lists both go to createUserNode; the deleted list goes
                                // to deletedUserNodes.
                                if (obj.has(Util.Time)) {
                                    JSONArray modifiedArr = obj.getJSONArray(Util.Modified);
                                    JSONArray createdArr = obj.getJSONArray(Util.Created);
                                    JSONArray deletedArr = obj.getJSONArray(Util.Deleted);

                                    list.add(getUserNodeList(modifiedArr));
                                    list.add(getUserNodeList(createdArr));
                                    list.add(getUserNodeList(deletedArr));
                                    Log.d("userNodesList", list.get(0).size() + "_" + list.get(1).size() + "_" + list.get(2).size());
                                    dbHandler.createUserNode(list.get(0));
                                    dbHandler.createUserNode(list.get(1));
                                    dbHandler.deletedUserNodes(list.get(2));

                                    Log.d("timestamp", obj.getString(Util.Time));
                                    editor.putString(Util.UserNodeTimeStamp, obj.getString(Util.Time));
                                    editor.commit();
                                    // isPullFirst is cleared before the push, so the pull that
                                    // follows the push takes the success branch.
                                    if (isPullFirst) {
                                        isPullFirst = false;
                                        pushUserNode = new PushUserNode(ImpellaMainActivity.this);
                                        new PushUserNodesToServer().execute(pushUserNode.getUserNodeJsonData().toString());
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setTitle("Success");
                                        builder.setMessage("Sync Data Successful.")
                                                .setCancelable(false)
                                                .setNeutralButton("Ok",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.dismiss();
                                                            }
                                                        });
                                        AlertDialog alert = builder.create();
                                        alert.setCancelable(false);
                                        alert.show();
                                    }
                                }
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Runs after every pull, failed ones included, and opens the last entry other than
            // Account with the drawer shown. After a first pull, it runs while the push is still
            // in progress.
            setFragment(syncPos, true);
        }

        /**
         * Reads each element's user node object from under Util.UserNodes. A parent or ref id of
         * "0" becomes null. Example: parent_menu_id "0" and ref_node_id "42" give a null parent
         * and the ref id "42".
         */
        private List<UserNode> getUserNodeList(JSONArray array) throws JSONException {
            List<UserNode> list = new ArrayList<>();
            UserNode userNode;
            Log.d("array size", String.valueOf(array.length()));
            for (int i = 0; i < array.length(); i++) {
                JSONObject node = array.getJSONObject(i);
                JSONObject userNodeData = node.getJSONObject(Util.UserNodes);
                userNode = new UserNode();
                userNode.setId(userNodeData.getString("id"));
                userNode.setType(userNodeData.getInt("type"));
                userNode.setName(userNodeData.getString("name"));
                if (userNodeData.getString("parent_menu_id").equals("0"))
                    userNode.setParentMenuId(null);
                else
                    userNode.setParentMenuId(userNodeData.getString("parent_menu_id"));

                if (userNodeData.getString("ref_node_id").equals("0"))
                    userNode.setRefNodeId(null);
                else
                    userNode.setRefNodeId(userNodeData.getString("ref_node_id"));
                userNode.setMode(userNodeData.getInt("mode"));
                userNode.setStatus(userNodeData.getInt("status"));
                userNode.setCategory(userNodeData.getInt("category"));
                list.add(userNode);
            }

            return list;
        }
    }

    /**
     * Posts the local user node JSON to the upload endpoint, with the token in a Token header. It
     * returns the reply body, or null on any I/O failure.
     */
    public class PushUserNodesToServer extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(ImpellaMainActivity.this);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected String doInBackground(String... uri) {

            String responseString = null;

            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            URL url = null;
            try {
                url = new URL(Impella.UploadData);
                urlConnection = (HttpURLConnection) url.openConnection();


                // Read timeout 10 s, connect timeout 15 s. A timeout ends in the IOException
                // handler with a null result.
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Token", tinyDB.getString(Impella.AUTH_TOKEN));
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                //Send request

                OutputStream wr = urlConnection.getOutputStream();
                // Getting the output stream opens the connection; the body goes out as UTF-8
                // before the status is read.
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(wr, "UTF-8"));
                writer.write(uri[0]);

                writer.flush();
                writer.close();
                wr.close();

                //Get Response


                urlConnection.connect();
                Log.d("HttpResponse", "The response is: " + urlConnection.getResponseCode());

                StringBuilder builder = new StringBuilder();

                // HttpURLConnection throws from getInputStream for an error status, so such
                // replies also end as null.
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line gets its newline back, so the body keeps its line breaks, plus one
                    // after the last line.
                    builder.append(line + "\n");
                }

                responseString = builder.toString();
                Log.i("custom_check", "The values received in the store part are as follows:");
                Log.i("custom_check", responseString);
            }
            catch (MalformedURLException e) {
                // handle invalid URL
                e.printStackTrace();
            } catch (IOException e) {
                // handle I/O error
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
            return responseString;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (pDialog.isShowing())
                pDialog.dismiss();

            // A null result stops the sync here. Otherwise the reply goes to pushUserNode, and a
            // second pull, with isPullFirst already false, ends in the success dialog.
            if (result != null) {
                pushUserNode.setUserNodes(result);
                new PullUserNodesFromServer().execute();

            }
        }

    }

    /**
     * Hides the soft keyboard for the focused view; with nothing focused, nothing happens.
     */
    private void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Chooses the options menu by token: sign-in and sign-up when there is none, otherwise the
     * account menu titled with the stored user name. In the account menu, synchronize is shown
     * only when authorized. setFragment's Account entry invalidates the menu, so this runs again
     * with current values.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        if(tinyDB.getString(Impella.AUTH_TOKEN).equals("")) {
            inflater.inflate(R.menu.unauthorized_menu, menu);
        }else {
            inflater.inflate(R.menu.authorized_menu, menu);
            menu.findItem(R.id.action_logged_in_as).setTitle(tinyDB.getString(Impella.User_Name));
            if(tinyDB.getBoolean(Impella.AUTHORIZED)) {
                menu.findItem(R.id.action_synchronize).setVisible(true);

            }else{
                menu.findItem(R.id.action_synchronize).setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Acts on the chosen option of the menu in use, picked by token the same way. Actions that
     * leave the screen, change the password or sync wait for isCheckingDataFinished; while a check
     * runs, a tap only closes the menu. Every path ends with closeOptionsMenu and returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        if (tinyDB.getString(Impella.AUTH_TOKEN).equals("")) {
            switch (item.getItemId()) {
                case R.id.action_cancel1:
                    closeOptionsMenu();
                    break;
                case R.id.action_sign_in:
                    if (isCheckingDataFinished) {
                        Intent i = new Intent(ImpellaMainActivity.this, SignInActivity.class);
                        startActivity(i);
                        // finish closes this activity, so the sign-in screen replaces it.
                        finish();
                    }
                    break;
                case R.id.action_sign_up:
                    if (isCheckingDataFinished) {
                        Intent i1 = new Intent(ImpellaMainActivity.this, SignUpActivity.class).putExtra("isFromMain", true);
                        startActivity(i1);
                        finish();
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (item.getItemId()) {
                case R.id.action_cancel:
                    closeOptionsMenu();
                    break;
                case R.id.action_change_password:
                    if (isCheckingDataFinished) {
                        Intent intent1 = new Intent(ImpellaMainActivity.this, ChangePasswordActivity.class);
                        startActivity(intent1);
                    }
                    break;
                case R.id.action_synchronize:
                    if (isCheckingDataFinished) {
                        if (Util.isOnline(ImpellaMainActivity.this)) {
                            // isSync makes the check's dialog handlers go on into the pull and
                            // push.
                            isSync = true;
                            // With nothing new, only the "No new data" dialog goes on with the sync.
                            getNewData = true;
                            new CheckUpdates().execute();

                        } else {
                            // Offline, the menu is rebuilt instead, and no sync starts.
                            if (sharedpreferences.getBoolean("isFirstTime", true)) {
                                setDefaultMenu();
                            } else {
                                setMenu();
                            }
                        }

                    }
                    break;


                default:
                    break;
            }
        }

        closeOptionsMenu();

        return true;
    }

    @Override
    public void onWebBack(WebView webView, String url, boolean isWebBack) {
        goToQuadalixView = webView;
        this.isWebBack = isWebBack;
    }

    /**
     * super handles the event first, and its return value is passed on unchanged. Focus is read
     * before that call for the text-field test and again after it for the view that is measured.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);

        // Hide the keyboard when a touch ends outside the focused text field
        if (v instanceof EditText) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // x and y move the raw screen point into the focused view's parent coordinates: the
            // raw value, minus the view's screen origin, plus its left and top. Example: a view at
            // screen x 100 with left 20 and a touch at raw x 50 give x = 50 + 20 - 100 = -30,
            // which is below left 20, so the touch is outside.
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];

            // Only ACTION_UP is tested, so the test is made once per gesture, when the finger
            // lifts.
            if (event.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom())) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
                        .getWindowToken(), 0);
            }
        }
        return ret;
    }

}
