/*
 * Pages through three fixed intro fragments with a single button: each tap moves one page on until
 * the last page, where the next tap ends onboarding. When not started from the drawer, the end
 * stores the completed flag and routes by the stored token: an empty token leads to sign-in and
 * any other token to category selection. In both cases the activity then finishes.
 */
package com.quadalix.impella.avtivitiy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.quadalix.impella.R;
import com.quadalix.impella.fragments.OnboardingFragment1;
import com.quadalix.impella.fragments.OnboardingFragment2;
import com.quadalix.impella.fragments.OnboardingFragment3;
import com.quadalix.impella.utility.TinyDB;
import com.quadalix.impella.utility.Util;

/**
 * Three intro pages. Finishing them marks onboarding complete and goes on as the splash screen
 * does. Opened from the drawer's "Help" entry (extra "isFromMain") it only closes.
 */
public class OnboardingActivity extends FragmentActivity {

    ViewPager pager;
    Button nextButton;
    /**
     * Read once in onCreate; it is true only when the caller set the isFromMain extra.
     */
    boolean isFromMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        isFromMain = getIntent().getBooleanExtra("isFromMain", false);

        pager = (ViewPager) findViewById(R.id.onboarding_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return new OnboardingFragment1();
                } else if (position == 1) {
                    return new OnboardingFragment2();
                }
                return new OnboardingFragment3();
            }

            @Override
            public int getCount() {
                // Must match the three branches of getItem, because the button's last-page check
                // reads this count.
                return 3;
            }
        });

        nextButton = (Button) findViewById(R.id.onboarding_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a count of 3, taps on pages 0 and 1 move on one page, and a tap on page 2
                // finishes.
                if (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                } else {
                    finishOnboarding();
                }
            }
        });
    }

    private void finishOnboarding() {
        if (!isFromMain) {
            TinyDB tinyDB = new TinyDB(this);
            tinyDB.putBoolean(Util.Onboarding_Complete, true);
            // TinyDB returns "" for an unset token, so a user who never signed in is sent to
            // sign-in.
            if (tinyDB.getString(Impella.AUTH_TOKEN).equals("")) {
                startActivity(new Intent(this, SignInActivity.class));
            } else {
                startActivity(new Intent(this, CategorySelectionActivity.class));
            }
        }
        // Runs in both modes, so the help path only closes and drops back to the screen that
        // opened it.
        finish();
    }
}
