/*
 * Shows HTML in one WebView, either by loading a URL when type is 1 or by rendering a Node's
 * stored HTML through loadScreen. The WebView and context are static, so loadScreen works on
 * whichever view onCreateView set up last. Before rendering, loadScreen points image and video
 * links at files in the app's private imageDir when a matching file exists, and at remote
 * addresses prefixed with Impella.ImpellaUrl otherwise. MyBrowser takes over every link tap:
 * videos play through Util.showVideoView, tel and mailto links start intents, PDFs and other links
 * open in WebActivity, or load in place for type 1. Taps do nothing until
 * ImpellaMainActivity.isCheckingDataFinished is true.
 */
package com.quadalix.impella.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quadalix.impella.R;
import com.quadalix.impella.avtivitiy.Impella;
import com.quadalix.impella.avtivitiy.ImpellaMainActivity;
import com.quadalix.impella.avtivitiy.WebActivity;
import com.quadalix.impella.model.Node;
import com.quadalix.impella.utility.BackListener;
import com.quadalix.impella.utility.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class WebFragment extends Fragment {
    /**
     * Shared by all instances; loadScreen needs onCreateView to have run at least once so this is
     * set.
     */
    private static WebView goToQuadalixView;
    /**
     * 1 loads url directly; any other value, including the default 0, renders screen.
     */
    int type;
    BackListener listener;
    String url;
    /**
     * Static, so each constructor call and onAttach replaces it for every instance.
     */
    static Context context;
    Node screen;
    @SuppressLint("ValidFragment")
    public WebFragment(int type,String url,Context context) {
        this.type=type;
        this.url=url;
        this.context=context;
        this.listener = (BackListener) context;
    }
    @SuppressLint("ValidFragment")
    public WebFragment(Node node, Context context) {
        this.screen=node;
        this.context=context;
    }

    // Used when the system recreates the fragment; it shows no screen until the host replaces it.
    public WebFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v=inflater.inflate(R.layout.fragment_web, container, false);
        // hideKeyboard casts the context to Activity.
        hideKeyboard(context);
        goToQuadalixView=(WebView) v.findViewById(R.id.go_to_quadalix_webView);
        goToQuadalixView.getSettings().setLoadsImagesAutomatically(true);
        goToQuadalixView.getSettings().setJavaScriptEnabled(true);
        goToQuadalixView.getSettings().setAllowContentAccess(true);
        goToQuadalixView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        goToQuadalixView.getSettings().setDomStorageEnabled(true);
        goToQuadalixView.getSettings().setBuiltInZoomControls(true);
        goToQuadalixView.getSettings().setDisplayZoomControls(false);
        goToQuadalixView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // A type-1 fragment ignores screen; other types ignore url.
        if (type==1){
            goToQuadalixView.loadUrl(url);

        } else{
            loadScreen(screen);
        }

        goToQuadalixView.setWebViewClient(new MyBrowser());
        return v;
    }
    /**
     * A null node shows a fixed "No Content Found." page instead.
     */
    public static void loadScreen(Node node) {
        hideKeyboard(context);
        if (node!=null){
            Log.d("id",String.valueOf(node.getId()));
            Log.d("name",node.getName());
            Log.d("parent",node.getParent_menu_id());
            Log.d("content",node.getContent());

            // Uses the application context so the directory is the same one whichever screen calls
            // this.
            Context c= Impella.getAppContext();
            ContextWrapper cw = new ContextWrapper(c);
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            directory.setReadable(true,false);

            Document document = Jsoup.parse(node.getContent());
            // The regex matches png, jpg, jpeg or gif anywhere in src, ignoring case. The
            // selection is rebuilt each pass; a rewritten src still contains ".jpg" or its
            // original extension, so the count and index i keep pointing at the same images.
            for (int i=0;i<document.select("img[src~=(?i)\\.(png|jpe?g|gif)]").size();i++) {
                Element image = document.select("img[src~=(?i)\\.(png|jpe?g|gif)]").get(i);
                String imgSrc = image.attr("src");
                Log.d("src : ", imgSrc);

                File mypath = null;

                try {
                    // The local name is the last path segment, from its slash up to the last dot,
                    // lowercased and URL-decoded, with spaces turned into underscores and ".jpg"
                    // added whatever the original type. For example, "/media/Pump%20View.PNG"
                    // becomes "/pump_view.jpg". The leading slash is kept, so appending the name
                    // to the directory path below gives a full file path. A name that cannot be
                    // cut or decoded keeps its original src.
                    mypath = new File(directory, URLDecoder.decode(imgSrc.substring(imgSrc.lastIndexOf("/"), imgSrc.lastIndexOf(".")).toLowerCase(), "UTF-8").replaceAll(" ", "_") + ".jpg");
                } catch (UnsupportedEncodingException | IllegalArgumentException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                if (mypath!=null) {
                    if (mypath.exists()) {

                        try {
                            image.attr("src", "file://" + directory.getAbsolutePath() + URLDecoder.decode(imgSrc.substring(imgSrc.lastIndexOf("/"), imgSrc.lastIndexOf(".")).toLowerCase(), "UTF-8").replaceAll(" ", "_") + ".jpg");

                            Log.d("img attr", "file://" + directory.getAbsolutePath() + URLDecoder.decode(imgSrc.substring(imgSrc.lastIndexOf("/"), imgSrc.lastIndexOf(".")).toLowerCase(), "UTF-8").replaceAll(" ", "_") + ".jpg");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            // Remote fallback: a src that already contains ImpellaUrl is kept,
                            // others get ImpellaUrl prefixed, so "/media/a.png" becomes ImpellaUrl
                            // + "/media/a.png".
                            if (imgSrc.contains(Impella.ImpellaUrl)) {
                                image.attr("src", imgSrc);
                                Log.d("img attr", imgSrc);
                            } else {
                                image.attr("src", Impella.ImpellaUrl + imgSrc);
                                Log.d("img attr", Impella.ImpellaUrl + imgSrc);
                            }
                        }
                        document.select("img[src~=(?i)\\.(png|jpe?g|gif)]").set(i, image);
                    } else {
                        if (imgSrc.contains(Impella.ImpellaUrl)) {
                            image.attr("src", imgSrc);
                            Log.d("img attr", imgSrc);
                        } else {
                            image.attr("src", Impella.ImpellaUrl + imgSrc);
                            Log.d("img attr", Impella.ImpellaUrl + imgSrc);
                        }
                        document.select("img[src~=(?i)\\.(png|jpe?g|gif)]").set(i, image);
                    }
                } else{
                    if (imgSrc.contains(Impella.ImpellaUrl)) {
                        image.attr("src", imgSrc);
                        Log.d("img attr", imgSrc);
                    } else {
                        image.attr("src", Impella.ImpellaUrl + imgSrc);
                        Log.d("img attr", Impella.ImpellaUrl + imgSrc);
                    }
                    document.select("img[src~=(?i)\\.(png|jpe?g|gif)]").set(i, image);
                }
            }
            // Only anchors whose href contains ".mp4" or ".3gp" are rewritten; the check is
            // case-sensitive, and other links pass through unchanged.
            for (int i=0;i<document.select("a[href]").size();i++) {
                Element image = document.select("a[href]").get(i);
                String videoLink = image.attr("href");
                Log.d("video link", videoLink);
                    if (videoLink.contains(".mp4")||videoLink.contains(".3gp")) {
                        File mypath = null;

                        try {
                            // Unlike images, the local video name keeps its extension:
                            // "/vids/Intro%20Clip.mp4" becomes "/intro_clip.mp4". An href with no
                            // slash makes substring(-1) throw, leaving mypath null and taking the
                            // remote fallback.
                            mypath = new File(directory, URLDecoder.decode(videoLink.substring(videoLink.lastIndexOf("/")).toLowerCase(), "UTF-8").replaceAll(" ", "_"));
                        } catch (UnsupportedEncodingException | IllegalArgumentException | IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                        if (mypath!=null) {
                            if (mypath.exists()) {
                                try {
                                    image.attr("href", "file://" + directory.getAbsolutePath() + URLDecoder.decode(videoLink.substring(videoLink.lastIndexOf("/")).toLowerCase(), "UTF-8").replaceAll(" ", "_"));
                                    Log.d("img attr", "file://" + directory.getAbsolutePath() + URLDecoder.decode(videoLink.substring(videoLink.lastIndexOf("/")).toLowerCase(), "UTF-8").replaceAll(" ", "_"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    if (videoLink.contains(Impella.ImpellaUrl)) {
                                        image.attr("href", videoLink);
                                        Log.d("videoLink1", videoLink);
                                    } else {
                                        image.attr("href", Impella.ImpellaUrl + videoLink);
                                        Log.d("videoLink1", Impella.ImpellaUrl + videoLink);
                                    }
                                }
                                document.select("a[href]").set(i, image);
                            } else {
                                if (videoLink.contains(Impella.ImpellaUrl)) {
                                    image.attr("href", videoLink);
                                    Log.d("videoLink1", videoLink);
                                } else {
                                    image.attr("href", Impella.ImpellaUrl + videoLink);
                                    Log.d("videoLink1", Impella.ImpellaUrl + videoLink);
                                }
                                document.select("a[href]").set(i, image);
                            }
                        } else{
                            if (videoLink.contains(Impella.ImpellaUrl)) {
                                image.attr("href", videoLink);
                                Log.d("videoLink1", videoLink);
                            } else {
                                image.attr("href", Impella.ImpellaUrl + videoLink);
                                Log.d("videoLink1", Impella.ImpellaUrl + videoLink);
                            }
                            document.select("a[href]").set(i, image);
                        }
                    }

            }
            node.setContent(document.toString());

            Log.d("content",node.getContent());
            Log.d("id","file://"+directory.getAbsolutePath());
            goToQuadalixView.loadDataWithBaseURL(null, node.getContent(), "text/html", "utf-8", null);
        }else {
            goToQuadalixView.loadData("<html><body>No Content Found.</body></html>", "text/html", "UTF-8");
        }
    }
    /**
     * Returns true in every case, so the WebView never follows a link itself; every navigation
     * below is started explicitly.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            hideKeyboard(context);
            // Until the flag is true every tap is swallowed with no action.
            if(ImpellaMainActivity.isCheckingDataFinished){
                if (url.contains(".mp4")||url.contains(".3gp")) {
                    File directory = context.getDir("imageDir", Context.MODE_PRIVATE);
                    // Uses the raw last path segment; for links rewritten by loadScreen that
                    // segment is already the lowercased, underscored local name, so it matches the
                    // stored file.
                    File f = new File(directory, url.substring(url.lastIndexOf("/")));
                    f.setReadable(true,false);
                    String filePath = f.getPath();

                    if (f.exists()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                            // Util.exportFile must return non-null, and the file must then exist
                            // under the same name in the cache directory, or a toast reports it
                            // missing.
                            if (Util.exportFile(context, url) != null) {
                                String cPath = context.getCacheDir().getPath();
                                File file = new File(cPath);
                                File f1 = new File(file.getPath()+ url.substring(url.lastIndexOf("/")));
                                f1.setReadable(true,false);
                                if (f1.exists()){
                                    // The authority must match the FileProvider declared for the
                                    // app, or getUriForFile throws IllegalArgumentException.
                                    Uri yourUri  = FileProvider.getUriForFile(context,"com.quadalix.impella.provider", f1);
                                    Log.d("uri",yourUri.toString());
                                    Util.showVideoView(context,yourUri);
                                }else {
                                    Toast.makeText(context, "File does not exist.", Toast.LENGTH_SHORT).show();
                                }

                            }else {
                                Toast.makeText(context, "File does not exist.", Toast.LENGTH_SHORT).show();
                            }
                        }else {
                            // Before N a plain file Uri to the stored copy is enough.
                            Uri yourUri = Uri.fromFile(new File(filePath));
                            Log.d("uri",yourUri.toString());
                            Util.showVideoView(context,yourUri);
                        }
                    }else {
                        // No local copy, so the video streams from the link as given.
                        Uri yourUri = Uri.parse(url);
                        Log.d("uri",yourUri.toString());
                        Util.showVideoView(context,yourUri);
                    }

                }else {
                    Intent intent = null;
                    // tel: links open the dialer with the number filled in and return at once.
                    if (url.startsWith("tel:")) {
                        intent = new Intent(Intent.ACTION_DIAL,
                                Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else if (url.startsWith("mailto:")) {
                        // Everything after the scheme becomes the single recipient, query part
                        // included.
                        String emailTo = url.replace("mailto:", "");
                        Log.d("email",emailTo);
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/octet-stream");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
                        startActivity(intent);
                        return true;

                    }else if (url.endsWith(".pdf")) {
                        // The PDF address is appended unencoded to the viewer's query and opened
                        // in WebActivity through the "url" extra.
                        url="https://docs.google.com/gview?embedded=true&url=" + url;
                        Intent i = new Intent(context, WebActivity.class);
                        i.putExtra("url", url);
                        context.startActivity(i);
                    } else {
                        // Type 1 navigates in place and reports the new URL to the host with true;
                        // other types hand the link to WebActivity.
                        if(type==1) {
                            view.loadUrl(url);
                            listener.onWebBack(view,url,true);
                        }else{
                            Intent i = new Intent(context, WebActivity.class);
                            i.putExtra("url", url);
                            context.startActivity(i);
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * mContext must be an Activity or the cast throws; with no focused view there is nothing to
     * hide and it returns early.
     */
    public static void hideKeyboard(Context mContext) {
        InputMethodManager inputMethodManager =  (InputMethodManager)mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = ((Activity) mContext).getCurrentFocus();
        if (view == null) {
            return;
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
