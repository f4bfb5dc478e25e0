/*
 * Inflates the fragment_test layout and returns it. The fragment keeps no state, reads no
 * arguments and attaches no listeners.
 */
package com.quadalix.impella.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadalix.impella.R;

public class TestFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v= inflater.inflate(R.layout.fragment_test, container, false);

        return v;
    }

}
