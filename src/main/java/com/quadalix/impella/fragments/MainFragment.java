/*
 * Shows a list of nodes for one of several modes chosen by parentId. -2 reads favourite nodes, -3
 * reads search hits for searchString, and any other value reads the children of parentId, filtered
 * by category and the AUTHORIZED flag in TinyDB and sorted by node order. onCreateView swaps each
 * type-3 node for the node it references, and in search mode it swaps each type-2 hit for its
 * parent node while keeping a display name and the hit's node order. The inner adapter reads
 * childNodes and searchNodesName directly, so changes to those lists show after
 * notifyDataSetChanged. A tap passes the parent node, chosen node, a scroll position and a mode
 * code to the host's BackListener.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadalix.impella.R;
import com.quadalix.impella.avtivitiy.Impella;
import com.quadalix.impella.model.Node;
import com.quadalix.impella.utility.BackListener;
import com.quadalix.impella.utility.DBHandler;
import com.quadalix.impella.utility.TinyDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MainFragment extends Fragment {
    Context context;
    /**
     * parentId doubles as the mode switch: -1, -2 and -3 select special lists and any other value
     * is a real parent node id; category only filters that last case.
     */
    int parentId, category;
    BackListener listener;
    private ListView lv;
    ChildNodeAdapter adapter;
    List<Node> childNodes,linkNodes;
    DBHandler dbHandler;
    Node cNode;
    Node pNode;
    String searchString;
    TinyDB tinyDB;
    /**
     * Search mode only: maps list position to the node order of the matched content node. Every
     * entry added is the same map instance, so the first entry answers any lookup.
     */
    List<HashMap<Integer,Integer>> screenPos;
    HashMap<Integer,Integer> map;
    /**
     * Search mode only: row text by list position, filled in the same order as childNodes so both
     * share indexes.
     */
    List<String> searchNodesName;

    /**
     * Used when the framework recreates the fragment. It leaves parentId at its default; onAttach
     * sets context and listener.
     */
    public MainFragment() {
    }

    // A fragment that the system recreates through the empty constructor gets its context here.
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        listener = (BackListener) activity;
    }

    /**
     * The host context must implement BackListener, or the cast throws ClassCastException.
     */
    public MainFragment(int parentId, Context context,String searchString, int category) {
        this.parentId = parentId;
        this.context = context;
        listener = (BackListener) context;
        this.searchString = searchString;
        this.category=category;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v= inflater.inflate(R.layout.fragment_main, container, false);

        dbHandler= new DBHandler(context);
        tinyDB=new TinyDB(context);
        if (parentId==-2){
            childNodes=dbHandler.getMyFavNodes();
        }else if (parentId==-3){
            screenPos=new ArrayList<HashMap<Integer, Integer>>();
            map=new HashMap<Integer,Integer>();
            childNodes=dbHandler.getSearchNodes(searchString,tinyDB.getBoolean(Impella.AUTHORIZED));
        }else {
            childNodes = dbHandler.getAllNodes(String.valueOf(parentId),tinyDB.getBoolean(Impella.AUTHORIZED),category);

            // Only plain child lists are sorted, ascending by node order; favourites and search
            // hits keep the order DBHandler returns.
            Collections.sort(childNodes, new Comparator<Node>() {

                @Override
                public int compare(Node o1, Node o2) {
                    return Integer.compare(o1.getNode_order(), o2.getNode_order());

                }
            });
        }

        linkNodes=new ArrayList<>();
        // The size is only a capacity; the list starts empty and only search mode fills it.
        searchNodesName=new ArrayList<String>( childNodes.size());

        for (int i=0;i<childNodes.size();i++) {
            Node n=childNodes.get(i);
            // A type-3 node points at another node through its ref id. The target replaces it at
            // the same index but takes the link's parent, level and mode, so taps behave as if the
            // target lived in this list.
            if (n.getType()==3){
                linkNodes.add(n);
                Log.d("id",String.valueOf(n.getId()));
                Log.d("type",String.valueOf(n.getType()));
                Node node=dbHandler.getNode(n.getRef_node_id(),tinyDB.getBoolean(Impella.AUTHORIZED));
                node.setParent_menu_id(n.getParent_menu_id());
                node.setLevel(n.getLevel());
                node.setMode(n.getMode());
                childNodes.set(i,node);
                Log.d("id",String.valueOf(childNodes.get(i).getId()));
                Log.d("type",String.valueOf(childNodes.get(i).getType()));
            }
            // n still refers to the node read before any swap above, so the content, order and
            // parent used below come from it.
            if (parentId==-3) {
                // The row name for a content hit is the text of its first <p>, or that tag's inner
                // HTML when the text is empty, or the whole content when there is no <p>. For
                // example "<p>Setup</p><p>More</p>" gives "Setup".
                if (childNodes.get(i).getType()==2) {
                    Document doc = Jsoup.parse(n.getContent());
                    Elements el = doc.getElementsByTag("p");

                    String name;
                    if (el.size() > 0) {
                        name = el.get(0).text();
                        Log.d("name", "name = " + name);

                        if (name.equals("")) {
                            // Exactly one name is added per index in order, so the list size
                            // equals i here and add(i, ...) appends.
                            searchNodesName.add(i, el.get(0).html());
                        } else {
                            searchNodesName.add(i, name);
                        }
                    }else{
                        searchNodesName.add(i,n.getContent());
                    }

                    // The hit's node order is stored against the position before the hit is
                    // swapped for its parent node, so a tap opens the parent and passes this order
                    // as sPos.
                    map.put(i,n.getNode_order());
                    screenPos.add(map);
                    Node parentNode = dbHandler.getNode(n.getParent_menu_id(),tinyDB.getBoolean(Impella.AUTHORIZED));
                    childNodes.set(i,parentNode);
                }else{
                    Log.d("name", "name1 = " + n.getName());
                    searchNodesName.add(i,n.getName());
                }
            }
            // In the three special modes every row gets level "2" and its parent id set to the
            // mode value, for example "-2" for favourites.
            if (parentId==-1 || parentId==-2 || parentId==-3) {
                childNodes.get(i).setLevel(String.valueOf(2));
                childNodes.get(i).setParent_menu_id(String.valueOf(parentId));
            }

        }


        for(Node n:childNodes){
            Log.d("id",String.valueOf(n.getId()));
            Log.d("name",n.getName());
            Log.d("parent",n.getParent_menu_id());
        }

        lv= (ListView)v.findViewById(R.id.child_node_listView);
        adapter=new ChildNodeAdapter(context);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cNode=childNodes.get(position);
                // In special modes the parent id was replaced by the mode value above, so this
                // lookup uses that value rather than the node's real parent.
                pNode=dbHandler.getNode(cNode.getParent_menu_id(),tinyDB.getBoolean(Impella.AUTHORIZED));

                Log.d("level",String.valueOf(cNode.getLevel()));
                // sPos stays 0 outside search mode or when no map holds this position.
                int sPos=0;
                if (parentId==-3) {
                    for (int i = 0; i < screenPos.size(); i++) {
                        if (screenPos.get(i).containsKey(position)) {
                            Log.d("node", String.valueOf(screenPos.get(i).get(position)));
                            sPos = screenPos.get(i).get(position);
                            break;
                        }
                    }
                }
                Log.d("spos",String.valueOf(sPos));
                // Mode code: 1 for list -1, else 2 when the node's mode is "-1", else 3. getMode
                // must not return null here.
                if (parentId==-1) {
                    listener.onBackPressed(pNode, cNode,sPos,1);

                }else if ( cNode.getMode().equals("-1")){
                    listener.onBackPressed(pNode, cNode,sPos,2);
                } else {
                    listener.onBackPressed(pNode, cNode,sPos,3);
                }
            }
        });

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only list -1 reacts; returning true consumes the long press in every mode so no
                // click follows it.
                if (parentId==-1) {

                    Log.d("long click", "true");
                    Log.d("id",String.valueOf(childNodes.get(position).getId()));
                    dbHandler.updateMyPlaylistStatus(String.valueOf(childNodes.get(position).getId()));
                    dbHandler.updateUserMyPlaylistStatus(String.valueOf(childNodes.get(position).getId()));
                    // Removing from childNodes and notifying keeps getCount and getItem in step
                    // with the shown rows.
                    childNodes.remove(position);
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
        });
        return v;
    }
    /**
     * Reads the enclosing fragment's lists at call time rather than holding its own copy.
     */
    public class ChildNodeAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater=null;
        public ChildNodeAdapter(Context context) {
            layoutInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return childNodes.size();
        }

        @Override
        public Object getItem(int position) {
            return childNodes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, not the node id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and only their text is reset.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item, null);
            }
            ImageView sectionImageView =(ImageView) convertView.findViewById(R.id.child_node_next_icon);
            TextView sectionName = (TextView) convertView.findViewById(R.id.child_node_name);
            // Search rows show the stored hit name, since childNodes now holds the parent node
            // there.
            if(parentId==-3) {
                sectionName.setText(searchNodesName.get(position));
            }else {
                sectionName.setText(childNodes.get(position).getName());
            }
            return convertView;
        }
    }

}
