/*
 * Shows the getName text of each Node in a RecyclerView. When a row is tapped, it records that row
 * as selected and hands its Node to the registered ItemClickListener. updateList swaps in a new
 * list and clears the selection. getSelectedPosition reports the last tapped row, or -1.
 */
package com.quadalix.impella.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadalix.impella.R;
import com.quadalix.impella.model.Node;

import java.util.ArrayList;
import java.util.List;

public class Category2Adapter extends RecyclerView.Adapter<Category2Adapter.MyViewHolder> {


    /**
     * Inner rather than static, so its click handler reaches the adapter's list, selection and
     * listener directly.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public ImageView iv_next;
        public TextView tv_node_name;


        public MyViewHolder(View view) {
            super(view);
            tv_node_name = (TextView) view.findViewById(R.id.child_node_name);
            iv_next = view.findViewById(R.id.child_node_next_icon);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Selection is stored before the listener runs, so the listener can already read it
            // through getSelectedPosition.
            selectedPosition = getAdapterPosition();
            itemClickListener.onClickItem(category2Nodes.get(getAdapterPosition()));
            notifyDataSetChanged();
        }
    }


    ItemClickListener itemClickListener;

    public interface ItemClickListener{
        public void onClickItem(Node selectedNode);
    }

    /**
     * Must be called before any row is tapped, since onClick calls the listener without a null
     * check.
     */
    public void setOnItemClickListner(ItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }

    List<Node> category2Nodes = new ArrayList<Node>();
    /**
     * -1 means no row is selected; updateList resets it to that value.
     */
    private int selectedPosition = -1;
    Context mContext;

    public Category2Adapter(Context context) {
        mContext = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
       holder.tv_node_name.setText(category2Nodes.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return category2Nodes.size();
    }


    public void updateList(List<Node> category2Nodes){
        selectedPosition = -1;
        // The caller's list is kept by reference, not copied.
        this.category2Nodes = category2Nodes;
        notifyDataSetChanged();
    }

    public int getSelectedPosition(){
        return selectedPosition;
    }


}
