/*
 * Feeds a list of StateProvince entries to an AdapterView, showing each entry's stPr text in a row
 * inflated from list_item2.
 */
package com.quadalix.impella.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quadalix.impella.R;
import com.quadalix.impella.utility.StateProvince;

import java.util.List;

public class StateProvinceAdapter extends BaseAdapter {
    List<StateProvince> stateProvinces;
    Context context;
    LayoutInflater inflater;

    public StateProvinceAdapter(Context c, List<StateProvince> countryList) {
        this.stateProvinces = countryList;
        this.context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return stateProvinces.size();
    }

    @Override
    public Object getItem(int position) {
        return stateProvinces.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // Only new rows inflate the layout and look up the TextView; recycled rows get the cached
        // holder back from the view tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item2, parent, false);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.country_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        StateProvince state = stateProvinces.get(position);
        holder.text.setText(state.stPr);

        return convertView;

    }

    /**
     * Static, so holders keep no reference to the adapter.
     */
    public static class ViewHolder {

        public TextView text;

    }

}
