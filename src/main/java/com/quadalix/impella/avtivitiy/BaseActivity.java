/*
 * Base for screens that share a toolbar and a bottom navigation bar, where each subclass supplies
 * its layout and the menu item that stands for it. onCreate inflates the layout, installs the
 * toolbar and builds three intents once. onStart checks the subclass's menu item, and a tap on the
 * bar launches the matching activity after a short delay.
 */
package com.quadalix.impella.avtivitiy;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.quadalix.impella.R;
import com.quadalix.impella.utility.TinyDB;

public abstract class BaseActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener
{
    protected BottomNavigationView navigationView;

    TinyDB tinyDB;

    Intent category1, category2,category3;


    /**
     * The layout must contain views with ids toolbar and navigation, since both are used without
     * null checks.
     */
    abstract int getContentViewId();

    /**
     * Must name an item in the navigation menu, since the result of findItem is used without a
     * null check.
     */
    abstract int getNavigationMenuItemId();


    @Override
    protected void onCreate(Bundle savedInstanceBundle)
    {
        super.onCreate(savedInstanceBundle);
        setContentView(getContentViewId());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tinyDB = new TinyDB(this);


        navigationView = (BottomNavigationView) findViewById(R.id.navigation);
        navigationView.setOnNavigationItemSelectedListener(this);

        category1 = new Intent(this, ImpellaMainActivity.class);
        category2 = new Intent(this, Category2Activity.class);
        category3 = new Intent(this, ImpellaConnectActivity.class);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only on creation, so an instance brought back to the front
        // re-checks its own item.
        updateNavigationBarState();
    }



    @Override
    public void onPause()
    {
        super.onPause();
        //Remove transaction when window focus changed to another activity.
        overridePendingTransition(0,0);
    }


    @NonNull
    @Override
    public boolean onNavigationItemSelected(@NonNull final MenuItem item) {


        // The launch is posted to run 300 ms later on the UI thread, while this method returns at
        // once.
        navigationView.postDelayed(new Runnable() {
            @Override
            public void run() {
                final int itemId = item.getItemId();
                if (itemId == R.id.navigation_impella_resources) {
                    // Both content categories clear the stored mediaDownloaded flag before
                    // launching; the connect item leaves it unchanged.
                    tinyDB.putBoolean("mediaDownloaded",false);
                    startActivity(category1);
                } else if (itemId == R.id.navigation_talking_with_patients) {
                    tinyDB.putBoolean("mediaDownloaded",false);
                    startActivity(category2);
                }else if (itemId == R.id.navigation_impella_connect) {
                    startActivity(category3);
                }
            }
        }, 300);


        // Returning true lets the bar show the tapped item as selected.
        return true;
    }

    //Update bottom navigation bar state.
    private void updateNavigationBarState(){
        int actionId = getNavigationMenuItemId();
        Log.d("actionId", String.valueOf(actionId));
        selectBottomNavigationBarItem(actionId);
    }

    //Select item action
    void selectBottomNavigationBarItem(int itemId) {
        MenuItem item = navigationView.getMenu().findItem(itemId);
        Log.d("item", String.valueOf(item));
        item.setChecked(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);

    }

}
