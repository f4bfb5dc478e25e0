/*
 * Lets the user add one item, identified by parentId, to any of several target nodes, shown as a
 * checkbox list of what getAllNodes returns for parent id -1 in this category. For each target
 * row, onCreateView stores that target's nodes in addedList and its user playlist items in
 * userPlaylist at the row's index, and its id in pidList. Rows already linking to parentId are
 * recorded in checkedNodes, and all three lists are reported to the host through onDoneForPlaylist
 * with the flag false. A tick or untick edits only the lists at that row's index and reports again
 * with the flag true. The search header is hidden, so childNodes and the parallel lists keep one
 * order.
 */
package com.quadalix.impella.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadalix.impella.R;
import com.quadalix.impella.avtivitiy.Impella;
import com.quadalix.impella.model.Node;
import com.quadalix.impella.model.UserNode;
import com.quadalix.impella.utility.BackListener;
import com.quadalix.impella.utility.DBHandler;
import com.quadalix.impella.utility.TinyDB;

import java.util.ArrayList;
import java.util.List;

public class AddToPlaylistFragment extends Fragment {
    Context context;
    BackListener listener;
    DBHandler dbHandler;
    //List whose elements are the actual playlist list per each child node
    List<List<Node>> addedList;
    //List of user playlist items per each child node
    List<List<UserNode>> userPlaylist;
    //The list of child nodes where the tool or playlist should be added
    List<Node> childNodes;
    //A list of actual node records from the database to be used to restore the actual playlist state
    List<Node> playlistNodes;
    //List to hold nodes that should be checked when the view is drawn(restore the check boxes)
    List<Node> checkedNodes;
    //List of ids of target playlists/tools where a tool should be added
    List<Integer> pidList;
    ChildNodeAdapter adapter;
    RelativeLayout searchLayout;
    Node cNode;
    //should be the id of the tool or playlist to be added
    int parentId, minId, category;
    private ListView lv;
    EditText searchText;
    Button clearButton;
    TinyDB tinyDB;


    /**
     * This constructor and onAttach set context and listener. The context must implement
     * BackListener or the cast throws ClassCastException.
     */
    public AddToPlaylistFragment(Context context, int parentId, int category) {
        this.context = context;
        listener = (BackListener) context;
        this.parentId = parentId;
        this.category = category;
    }

    public AddToPlaylistFragment(){}

    // A fragment that the system recreates through the empty constructor gets its context here.
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        listener = (BackListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_add_content, container, false);
        searchLayout = view.findViewById(R.id.content_list_header);
        searchLayout.setVisibility(View.GONE);
        dbHandler = new DBHandler(context);
        tinyDB = new TinyDB(context);
        // The targets are the nodes listed under parent id -1. Their order fixes the index used by
        // every parallel list built below.
        childNodes = dbHandler.getAllNodes(String.valueOf(-1), tinyDB.getBoolean(Impella.AUTHORIZED), category);
        for (Node node : childNodes) {
            Log.d("id", String.valueOf(node.getId()));
            Log.d("name", node.getName());
            Log.d("parent", node.getParent_menu_id());
        }
        // minId starts here and drops by one on each tick. For example, if getMinId returns 10,
        // the first tick uses 9 and the next uses 8.
        minId = dbHandler.getMinId();
        checkedNodes = new ArrayList<>();
        addedList = new ArrayList<>();
        userPlaylist = new ArrayList<>();
        pidList = new ArrayList<>();
        // Index i of addedList, userPlaylist and pidList describes childNodes.get(i). The adapter
        // relies on this when it uses a row position to pick the lists to edit.
        for(int i = 0; i<childNodes.size(); i++){
            // The same query runs twice. playlistNodes is only read to pre-tick the row, while the
            // addedList entry is the list that clicks later edit and report.
            playlistNodes = dbHandler.getAllNodes(String.valueOf(childNodes.get(i).getId()), tinyDB.getBoolean(Impella.AUTHORIZED), category);
            addedList.add(i,dbHandler.getAllNodes(String.valueOf(childNodes.get(i).getId()), tinyDB.getBoolean(Impella.AUTHORIZED), category));
           userPlaylist.add(i, dbHandler.getUserPlaylistItems(3, String.valueOf(childNodes.get(i).getId())));
           pidList.add(childNodes.get(i).getId());
           for (Node playNode : playlistNodes){
               // A target that already holds a link whose ref_node_id equals parentId starts
               // ticked. A target with several such links is added once per link, which only
               // repeats the tick.
               if (playNode.getRef_node_id().equals(String.valueOf(parentId))){
                   checkedNodes.add(childNodes.get(i));
               }
           }
        }
        // The flag false marks this first report of unedited state. Every report after a click
        // passes true.
        listener.onDoneForPlaylist(addedList, userPlaylist, pidList, 1, false);
        lv = (ListView) view.findViewById(R.id.add_content_listView);
        adapter = new ChildNodeAdapter(context);
        lv.setAdapter(adapter);
        return view;
    }
    public class ChildNodeAdapter extends BaseAdapter{
        private LayoutInflater layoutInflater;
        public ChildNodeAdapter (Context context ){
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
            return i;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup viewGroup) {
            View v;
            if (view == null){
                v = layoutInflater.inflate(R.layout.add_content_list_item, null);
            }else
                v = view;
            TextView name = (TextView) v.findViewById(R.id.add_content_textView);
            name.setText(childNodes.get(position).getName());
            final CheckBox cb = (CheckBox) v.findViewById(R.id.add_content_checkBox);
            // Rows are recycled, so the tick is cleared first and then set again by matching this
            // row's node id against checkedNodes.
            cb.setChecked(false);
            for (int i=0; i<checkedNodes.size(); i++){
                if (checkedNodes.get(i).getId() == childNodes.get(position).getId()){
                    Log.d("cehcked", "true");
                    cb.setChecked(true);
                }
            }
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (((CheckBox) view).isChecked()) {
                        Log.d("is checked", "true");
                        // checkedNodes follows each click, so a redrawn row keeps the user's tick.
                        checkedNodes.add(childNodes.get(position));
                        minId--;
                        Log.d("min_id", String.valueOf(minId));
                        //to check if the item exists in the current list
                        int node_exist=-1;
                        // Only this row's target list is searched, for a link that already points
                        // at parentId, whatever its status. Ref ids must parse as integers, or
                        // this throws NumberFormatException.
                        List<Node> nodes = addedList.get(position);
                        for (int b = 0; b < nodes.size(); b++){
                            if (parentId == Integer.parseInt(nodes.get(b).getRef_node_id())){
                                node_exist = b;
                                break;
                            }
                        }
                        if (node_exist == -1) {
                            // A new link sits under the target row through parent_menu_id, points
                            // at the added item through ref_node_id, starts active with status 1
                            // and takes the just-lowered minId as its id.
                            Node contentNode = new Node();
                            contentNode.setId(minId);
                            contentNode.setType(3);
                            contentNode.setName("link");
                            contentNode.setContent("null");
                            contentNode.setParent_menu_id(String.valueOf(childNodes.get(position).getId()));
                            contentNode.setApp_id(1);
                            contentNode.setLevel(String.valueOf(3));
                            contentNode.setRef_node_id(String.valueOf(parentId));
                            contentNode.setNode_order(0);
                            contentNode.setMode(String.valueOf(-1));
                            contentNode.setStatus(1);
                            contentNode.setStatus_date("null");
                            contentNode.setCreated("null");
                            contentNode.setModified("null");
                            contentNode.setFav(false);
                            contentNode.setCategory(childNodes.get(position).getCategory());
                            addedList.get(position).add(contentNode);
                        }else {
                            // The list holds this object, so setting its status updates the entry
                            // without putting it back.
                            Node contentNode = addedList.get(position).get(node_exist);
                            contentNode.setStatus(1);

                        }
                        int user_exist = -1;
                        // This row's user items are matched by ref node id against parentId in the
                        // same way. An existing one is reactivated, and a missing one is built for
                        // the target row and refers to parentId.
                        List<UserNode> uNodes = userPlaylist.get(position);
                        for (int c=0; c<uNodes.size(); c++){
                            if (Integer.parseInt(uNodes.get(c).getRefNodeId()) == parentId){
                                user_exist = c;
                                break;
                            }
                        }
                        if (user_exist == -1){
                            userPlaylist.get(position).add(new UserNode(null, 3, null, String.valueOf(childNodes.get(position).getId()), String.valueOf(parentId), 3, 1, String.valueOf(childNodes.get(position).getId()), childNodes.get(position).getCategory()));
                        }else {
                            UserNode uNode = userPlaylist.get(position).get(user_exist);
                            uNode.setStatus(1);
                        }
                        for (Node n : addedList.get(position)){
                            Log.d("mp", n.getName());
                        }
                        // The whole set of lists goes to the host after each tick, with only this
                        // row's entries changed.
                        listener.onDoneForPlaylist(addedList, userPlaylist, pidList, 1, true);
                    } else {
                        // Removing the row's node from checkedNodes makes a redraw show it
                        // unticked.
                        checkedNodes.remove(childNodes.get(position));
                        // added records whether a link to parentId was found. The host is told
                        // only when both that link and a matching user item were found and marked
                        // with status 2.
                        boolean added = false;
                        int pos = -1;
                        for (int i = 0; i < addedList.get(position).size(); i++) {
                            Log.d("rf", addedList.get(position).get(i).getRef_node_id()+"_"+ parentId);
                            if (addedList.get(position).get(i).getRef_node_id().equals(String.valueOf(parentId))) {
                                added = true;
                                pos = i;
                                Log.d("pos", String.valueOf(pos));
                                break;
                            }
                        }
                        if (pos > -1){
                            Log.d("pos",String.valueOf(pos));
                            // Status 2 marks the link as dropped while keeping it in the list, so
                            // the host can still see it.
                            addedList.get(position).get(pos).setStatus(2);
                        }

                        // pos is reset so it can be reused for the user item search.
                        pos = -1;

                        for (int i = 0; i < userPlaylist.get(position).size(); i++) {
                            if (userPlaylist.get(position).get(i).getRefNodeId().equals(String.valueOf(parentId))) {
                                pos = i;
                                Log.d("pos", String.valueOf(pos));

                                break;
                            }
                        }
                        if (pos > -1) {
                            Log.d("pos", String.valueOf(pos));
                            userPlaylist.get(position).get(pos).setStatus(2);
                            if (added == true) {
                                listener.onDoneForPlaylist(addedList, userPlaylist, pidList, 1, true);
                            }
                        }
                        for (Node n : addedList.get(position)){
                            Log.d("mp", n.getName()+n.getId());
                        }
                    }

                }
            });

            return v;
        }

    }
}
