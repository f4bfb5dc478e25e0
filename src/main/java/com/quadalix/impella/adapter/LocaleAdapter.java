/*
 * Backs a list straight from the caller's list, with no copy held here, so item and id both come
 * from the list position and a row is built only when the list asks for one.
 */
package com.quadalix.impella.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quadalix.impella.R;

import java.util.List;
import java.util.Locale;

/**
 * List adapter with one row per country Locale, showing its display name.
 */
public class LocaleAdapter extends BaseAdapter {
    /**
     * Holds the list the caller passed in, so later changes to that list show up in this adapter.
     */
    List<Locale> locales;
    LayoutInflater inflater;

    public LocaleAdapter(Context c, List<Locale> locales) {
        this.locales = locales;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return locales.size();
    }

    @Override
    public Object getItem(int position) {
        return locales.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays stable only while the list order is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled row is given; a reused row keeps its layout
        // and only gets new text.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item2, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.country_text)).setText(locales.get(position).getDisplayCountry());
        return convertView;
    }
}
