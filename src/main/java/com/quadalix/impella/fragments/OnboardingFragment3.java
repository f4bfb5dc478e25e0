/*
 * Shows a fixed onboarding page by inflating onboarding_screen3 and keeping it in rootView. As a
 * support-library fragment it needs a support FragmentManager as host.
 */
package com.quadalix.impella.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadalix.impella.R;

public class OnboardingFragment3 extends Fragment {

    View rootView;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView =inflater.inflate(R.layout.onboarding_screen3, container, false);

        return  rootView;
    }
}
