/*
 * Lets the user pick content items to link into one playlist, identified by parentId, from a
 * searchable checkbox list of content nodes. onCreateView loads the content list sorted by name,
 * the playlist's current nodes and user items, and a starting id from getMinId. It then hands the
 * two playlist lists to the host activity through BackListener.onDonePressed. The adapter reads
 * the childNodes and playlistNodes fields directly, so searching only replaces or refills
 * childNodes and asks the adapter to redraw. Each tick or untick edits playlistNodes and
 * userPlaylistItems in place and reports them to the host again, and that is how the user's
 * choices leave this fragment.
 */
package com.quadalix.impella.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quadalix.impella.R;
import com.quadalix.impella.avtivitiy.Impella;
import com.quadalix.impella.model.Node;
import com.quadalix.impella.model.UserNode;
import com.quadalix.impella.utility.BackListener;
import com.quadalix.impella.utility.DBHandler;
import com.quadalix.impella.utility.TinyDB;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AddContentFragment extends Fragment {
    Context context;
    BackListener listener;
    DBHandler dbHandler;
    /**
     * childNodes is what the list shows. searchNodes holds the raw result of the latest search
     * before it is filtered into childNodes.
     */
    List<Node> childNodes, playlistNodes, searchNodes;
    List<UserNode> userPlaylistItems;
    ChildNodeAdapter adapter;
    Node cNode;
    /**
     * minId starts at the value getMinId returned and drops by one on each tick, so each new link
     * node made in this fragment gets a distinct id.
     */
    int parentId, minId, category;
    private ListView lv;
    EditText searchText;
    Button clearButton;
    TinyDB tinyDB;

    public AddContentFragment(){}

    // A fragment that the system recreates through the empty constructor gets its context here.
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        listener = (BackListener) activity;
    }

    /**
     * This constructor and onAttach set context and listener, and onCreateView relies on both. The
     * context must implement BackListener or the cast throws ClassCastException.
     */
    public AddContentFragment (Context context, int parentId, int category){
        this.context = context;
        listener = (BackListener) context;
        this.parentId = parentId;
        this.category = category;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_content, container, false);

        dbHandler = new DBHandler(context);
        tinyDB = new TinyDB(context);
        childNodes = dbHandler.getAllContenNodes();
        // Comparing upper-cased names sorts without regard to case, so "apple" comes before
        // "Banana". The same comparison is used again after each search and after a reset.
        Collections.sort(childNodes, new Comparator<Node>() {
            public int compare(Node contentNode1, Node contentNode2) {
                return contentNode1.getName().toUpperCase().compareTo(contentNode2.getName().toUpperCase());
            }
        });
        playlistNodes = dbHandler.getAllNodes(String.valueOf(parentId), tinyDB.getBoolean(Impella.AUTHORIZED), category);
        userPlaylistItems = dbHandler.getUserPlaylistItems(3, String.valueOf(parentId));
        minId = dbHandler.getMinId();
        // The host receives the playlist's state before the user changes anything, in the same
        // list objects that later clicks edit.
        listener.onDonePressed(parentId, playlistNodes, userPlaylistItems, 0);

        searchText = view.findViewById(R.id.clearable_edit);
        // The watcher uses clearButton and adapter, which are assigned further down. It runs only
        // on later text edits, and by then both are set.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                    Log.d("searching", s.toString());
                    // The shown list is cleared and rebuilt from the search results. Only nodes of
                    // type 1 and 2 are kept, and a type 2 match is replaced by the node named in
                    // its parent_menu_id.
                    childNodes.clear();
                    searchNodes = dbHandler.getSearchNodes(s.toString(), tinyDB.getBoolean(Impella.AUTHORIZED));
                    for (Node node : searchNodes) {
                        if (node.getType() == 1 || node.getType() == 2) {
                            Log.d("node name", node.getName());
                            if (node.getType() == 2){
                                node = dbHandler.getNode(node.getParent_menu_id(),tinyDB.getBoolean(Impella.AUTHORIZED));
                            }
                            childNodes.add(node);
                        }
                    }
                    // A type 1 match and a type 2 child of it end up with the same id, so this map
                    // keeps one node per id in first-seen order. For example, matches A (id 5) and
                    // B (type 2, parent 5) collapse into a single row for id 5 before sorting.
                    Map<Integer, Node> map = new LinkedHashMap<> ();
                    for (Node node : childNodes)
                    map.put(node.getId(), node);
                    childNodes.clear();
                    childNodes.addAll(map.values());
                    Collections.sort(childNodes, new Comparator<Node>() {
                        public int compare(Node contentNode1, Node contentNode2) {
                            return contentNode1.getName().toUpperCase().compareTo(contentNode2.getName().toUpperCase());
                        }
                    });
                    adapter.notifyDataSetChanged();
                } else {
                    // An empty query reloads the full list into a new list object. The adapter
                    // reads the field on each call, so it sees the new list.
                    childNodes = dbHandler.getAllContenNodes();
                    Collections.sort(childNodes, new Comparator<Node>() {
                        public int compare(Node contentNode1, Node contentNode2) {
                            return contentNode1.getName().toUpperCase().compareTo(contentNode2.getName().toUpperCase());
                        }
                    });
                    adapter.notifyDataSetChanged();
                    clearButton.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        clearButton = view.findViewById(R.id.clearable_button_clear);
        clearButton.setVisibility(View.INVISIBLE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires onTextChanged with length 0, which restores the full
                // list and hides this button.
                searchText.setText("");
            }
        });
        lv = (ListView) view.findViewById(R.id.add_content_listView);
        adapter = new ChildNodeAdapter(context);
        lv.setAdapter(adapter);

        return view;
    }

    /**
     * Rows show childNodes, and each row's checkbox state is worked out from playlistNodes every
     * time the row is drawn.
     */
    public class ChildNodeAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;

        public ChildNodeAdapter(Context context) {
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return childNodes.size();
        }

        @Override
        public Object getItem(int i) {
            return childNodes.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the row's position, not the node id.
            return i;
        }

        @Override
        public View getView(int position, View view, final ViewGroup viewGroup) {
            View v;
            if (view == null) {
                v = layoutInflater.inflate(R.layout.add_content_list_item, null);
            } else
                v = view;
            TextView name = (TextView) v.findViewById(R.id.add_content_textView);
            name.setText(childNodes.get(position).getName());
            final CheckBox cb = (CheckBox) v.findViewById(R.id.add_content_checkBox);
            // Rows are recycled, so the checkbox is reset to unticked before the playlist check
            // below ticks it again where needed.
            cb.setChecked(false);
            // A row is ticked when an active (status 1) playlist node's ref_node_id equals the
            // row's id, so a row unticked here stays unticked when it is drawn again.
            for (int i = 0; i < playlistNodes.size(); i++) {
                if (playlistNodes.get(i).getStatus() == 1 && playlistNodes.get(i).getRef_node_id().equals(String.valueOf(childNodes.get(position).getId()))) {
                    Log.d("cehcked", "true");
                    cb.setChecked(true);
                }
            }
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (((CheckBox) view).isChecked()) {
                        Log.d("is checked", "true");
                        // minId drops on every tick, even when an existing entry is reused below.
                        minId--;
                        Log.d("min_id", String.valueOf(minId));
                        int node_exist=-1;
                        for (int b = 0; b<playlistNodes.size(); b++){
                            // A playlist node whose ref_node_id points at this content is reused
                            // whatever its status, so an unticked entry is reactivated rather than
                            // added a second time. Ref ids must parse as integers, or this throws
                            // NumberFormatException.
                            if (Integer.parseInt(playlistNodes.get(b).getRef_node_id()) ==childNodes.get(position).getId()){
                                node_exist = b;
                                break;
                            }
                        }
                        if (node_exist ==-1) {
                            // A new link is type 3. It sits under this playlist through
                            // parent_menu_id, points at the content through ref_node_id and starts
                            // active with status 1. Text fields with no value yet hold the literal
                            // string "null".
                            Node contentNode = new Node();
                            contentNode.setId(minId);
                            contentNode.setType(3);
                            contentNode.setName("link");
                            contentNode.setContent("null");
                            contentNode.setParent_menu_id(String.valueOf(parentId));
                            contentNode.setApp_id(1);
                            contentNode.setLevel(String.valueOf(3));
                            contentNode.setRef_node_id(String.valueOf(childNodes.get(position).getId()));
                            contentNode.setNode_order(0);
                            contentNode.setMode(String.valueOf(-1));
                            contentNode.setStatus(1);
                            contentNode.setStatus_date("null");
                            contentNode.setCreated("null");
                            contentNode.setModified("null");
                            contentNode.setFav(false);
                            contentNode.setCategory(childNodes.get(position).getCategory());
                            playlistNodes.add(contentNode);
                        }else {
                            Node contentNode = playlistNodes.get(node_exist);
                            contentNode.setStatus(1);
                            playlistNodes.set(node_exist, contentNode);
                        }
                        int user_exist = -1;
                        for (int c=0; c<userPlaylistItems.size(); c++){
                            // User items are matched the same way, by ref node id. An existing one
                            // is reactivated, and a missing one is appended for this playlist and
                            // content.
                            if (Integer.parseInt(userPlaylistItems.get(c).getRefNodeId()) ==childNodes.get(position).getId()){
                                user_exist = c;
                                break;
                            }
                        }
                        if (user_exist == -1){
                            userPlaylistItems.add(new UserNode(null, 3, null, String.valueOf(parentId), String.valueOf(childNodes.get(position).getId()), 3, 1, String.valueOf(parentId), childNodes.get(position).getCategory()));
                        }else {
                            UserNode uNode = userPlaylistItems.get(user_exist);
                            uNode.setStatus(1);
                            userPlaylistItems.set(user_exist, uNode);
                        }
                        // The host is told after each tick, once both lists are already updated.
                        listener.onDonePressed(parentId, playlistNodes, userPlaylistItems, 0);
                    } else {
                        // Unticking sets status 2 instead of removing entries, so the listener can
                        // still see what was dropped. The listener is called once for each match.
                        // The user item is found by its own ref node id, as when ticking.
                        for (int i = 0; i < playlistNodes.size(); i++) {
                            if (playlistNodes.get(i).getRef_node_id().equals(String.valueOf(childNodes.get(position).getId()))) {
                                Node contentNode = playlistNodes.get(i);
                                contentNode.setStatus(2);
                                playlistNodes.set(i, contentNode);
                                for (UserNode uNode : userPlaylistItems) {
                                    if (uNode.getRefNodeId().equals(contentNode.getRef_node_id()))
                                        uNode.setStatus(2);
                                }
                                listener.onDonePressed(parentId, playlistNodes, userPlaylistItems, 0);
                            }
                        }
                    }

                }
            });

            return v;
        }

    }
}
