/*
 * Shows a web page whose address comes from the launching Intent's "url" extra, in a web view with
 * JavaScript, DOM storage and pinch zoom turned on and cross access from file URLs turned off.
 * Links clicked in the page open in the same view through MyBrowser. The header's back button
 * steps back through the view's history before it closes the activity.
 */
package com.quadalix.impella.avtivitiy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadalix.impella.R;

public class WebActivity extends Activity {
    WebView goToQuadalixView;
    String url;
    Button backButton;
    TextView title;
    RelativeLayout headerLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_web);


        headerLayout = findViewById(R.id.web_header);
        headerLayout.setVisibility(View.VISIBLE);

        // The Intent must carry extras holding a "url" string, because getExtras() returns null
        // when there are none and this line would then throw.
        url = getIntent().getExtras().getString("url");

        hideKeyboard(this);

        goToQuadalixView = findViewById(R.id.go_to_quadalix_webView);
        goToQuadalixView.getSettings().setLoadsImagesAutomatically(true);
        goToQuadalixView.getSettings().setJavaScriptEnabled(true);
        goToQuadalixView.getSettings().setAllowContentAccess(true);
        goToQuadalixView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        goToQuadalixView.getSettings().setAllowFileAccessFromFileURLs(false);
        goToQuadalixView.getSettings().setDomStorageEnabled(true);
        // Built-in zoom enables pinch gestures, while the next line hides the on-screen zoom
        // buttons.
        goToQuadalixView.getSettings().setBuiltInZoomControls(true);
        goToQuadalixView.getSettings().setDisplayZoomControls(false);
        goToQuadalixView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        goToQuadalixView.loadUrl(url);
        goToQuadalixView.setWebViewClient(new MyBrowser());



        backButton = findViewById(R.id.web_back);
        backButton.setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Back steps through pages opened inside the view first, and the activity closes
                // only when no history is left.
                if (goToQuadalixView.canGoBack()){
                    goToQuadalixView.goBack();
                }else
                finish();
            }
        } );

        title = findViewById(R.id.web_headerTextView);
        title.setText("");
    }


    /**
     * The context must be an Activity, or the cast below throws ClassCastException. When no view
     * has focus there is no window token to hide the keyboard from, so the method returns early.
     */
    public static void hideKeyboard(Context context) {
        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View v = ((Activity) context).getCurrentFocus();
        if (v == null)
            return;

        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private class MyBrowser extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,String url){
            Log.d("url", url);
            view.loadUrl(url);
            return true;
        }
    }
}
