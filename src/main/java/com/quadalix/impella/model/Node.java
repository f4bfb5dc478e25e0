/*
 * Turns a server sync response into three lists of content nodes and starts a service to fetch the
 * media those nodes reference. getNodes checks the response status, stores the server time in a
 * static timestamp, and calls getNodeList once each for the modified, created and deleted arrays.
 * While building each Node, getNodeList scans its HTML content for image sources and video links
 * and appends them to the static mediaArrayList, which getNodes empties just before. getNodes then
 * hands that list to DownloadMediaService in an Intent. GetImage is a private AsyncTask that saves
 * each media item, fetched from the base URL plus its path, into the app's private imageDir
 * folder.
 */
package com.quadalix.impella.model;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.quadalix.impella.avtivitiy.Impella;
import com.quadalix.impella.service.DownloadMediaService;
import com.quadalix.impella.utility.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Holds one content node as parsed from a server "Node" object; instance fields are filled by
 * getNodeList, while the static fields are shared by every parse.
 */
public class Node {


    int id;
    int type;
    String name;
    String content;
    /**
     * These stay strings because getNodeList reads them with getString, and mode and level are
     * compared as text there.
     */
    String parent_menu_id,ref_node_id,level;
    /**
     * May not come from the JSON at all: getNodeList replaces it with a fixed value for some
     * modes.
     */
    int node_order;
    int app_id;
    String mode;
    int status, category;
    String status_date,created, modified;
    private boolean isFav;
    private boolean is_premium;
    private int app_node_id;

    /**
     * Replaced on every getNodes call by casting the Context passed in, so that Context must
     * implement DownloadListener.
     */
    static DownloadListener listener;
    /**
     * Rebuilt empty at the start of every getNodes call and appended to by getNodeList; it holds
     * media from all three arrays, deleted nodes included.
     */
    static ArrayList<Media> mediaArrayList;

    /**
     * JSON keys for the fields of each "Node" object.
     */
    public static final String TAG_ID= "id";
    public static final String TAG_TYPE= "type";
    public static final String TAG_NAME= "name";
    public static final String TAG_CONTENT= "content";
    public static final String TAG_PARENT_MENU_ID= "parent_menu_id";
    public static final String TAG_APP_NODE_ID= "app_node_id";
    public static final String TAG_APP_ID= "app_id";
    public static final String TAG_LEVEL= "level";
    public static final String TAG_REF_NODE_ID= "ref_node_id";
    public static final String TAG_NODE_ORDER= "node_order";
    public static final String TAG_MODE= "mode";
    public static final String TAG_STATUS= "status";
    public static final String TAG_STATUS_DATE= "status_date";
    public static final String TAG_CREATED= "created";
    public static final String TAG_MODIFIED = "modified";
    public static final String TAG_CATEGORY = "category";
    public static final String TAG_IS_PREMIUM = "is_premium";
    public static final String TAG_IS_FAV = "is_fav";
    public static final String TAG_NODE_ID= "node_Id";

    public int getApp_node_id() {
        return app_node_id;
    }

    public void setApp_node_id(int app_node_id) {
        this.app_node_id = app_node_id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getParent_menu_id() {
        return parent_menu_id;
    }

    public void setParent_menu_id(String parent_menu_id) {
        this.parent_menu_id = parent_menu_id;
    }
    public int getApp_id() {
        return app_id;
    }

    public void setApp_id(int app_id) {
        this.app_id = app_id;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getRef_node_id() {
        return ref_node_id;
    }

    public void setRef_node_id(String ref_node_id) {
        this.ref_node_id = ref_node_id;
    }

    public int getNode_order() {
        return node_order;
    }

    public void setNode_order(int node_order) {
        this.node_order = node_order;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatus_date() {
        return status_date;
    }

    public void setStatus_date(String status_date) {
        this.status_date = status_date;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }
    public boolean getIs_premium() {
        return is_premium;
    }

    public void setIs_premium(boolean is_premium) {
        this.is_premium = is_premium;
    }
    /**
     * Always false for freshly parsed nodes, since getNodeList sets it false rather than reading
     * it from the JSON.
     */
    public boolean isFav() {
        return isFav;
    }

    public void setFav(boolean fav) {
        isFav = fav;
    }

    /**
     * Holds the "Time" of the last response whose status was Success; a null response sets it to
     * an empty string, and an error status leaves it unchanged.
     */
    private static String timestamp;

    public static String getTimestamp() {
        return timestamp;
    }

    public static void setTimestamp(String timestamp) {
        Node.timestamp = timestamp;
    }
    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public Node() {

    }

    /**
     * Returns the modified, created and deleted lists in that order. An empty outer list means the
     * response was null, had a non-Success status, or failed to parse before the three lists were
     * added, so callers must check the size before indexing. The service is started only on the
     * success path, after all three arrays have parsed.
     */
    public static List<List<Node>> getNodes(String response, Context context){

        // Throws ClassCastException if the Context does not implement DownloadListener; this is
        // not caught below, because only JSONException is.
        listener = (DownloadListener) context;
        List<List<Node>> nodes = new ArrayList<>();
        List<Node> newNodes,updatedNodes, deletedNodes;
        JSONObject result = null;
        // Must be reset before getNodeList runs, so that media collected by an earlier call is not
        // sent to the service again.
        mediaArrayList = new ArrayList<>();
        if(response != null){
            try {
                result = new JSONObject(response);
                // A missing "Status" key throws a JSONException, which is caught and printed
                // below, and an empty list is returned.
                if(result.getString("Status").equals("Success")){
                    JSONObject data = result.getJSONObject("Data");
                    setTimestamp( data.getString("Time") );

                    JSONArray updated = data.getJSONArray("Modified");
                    JSONArray created = data.getJSONArray("Created");
                    JSONArray deleted = data.getJSONArray("Deleted");

                    // The call order here also sets the order of media in the list: items from
                    // modified nodes first, then created, then deleted.
                    updatedNodes = getNodeList(updated);
                    newNodes = getNodeList(created);
                    deletedNodes =  getNodeList(deleted);

                    nodes.add(updatedNodes);
                    nodes.add(newNodes);
                    nodes.add(deletedNodes);

                    // The service is started even when no media was found, in which case it
                    // receives an empty list.
                    Intent serviceIntent = new Intent(context, DownloadMediaService.class);
                    Bundle b = new Bundle();
                    b.putParcelableArrayList("mediaList", mediaArrayList);
                    serviceIntent.putExtras(b);
                    context.startService(serviceIntent);


                }else{
                    // If "Detail" or "Error Message" is missing, the JSONException is caught below
                    // and only its stack trace is printed.
                    JSONObject obj = result.getJSONObject("Detail");
                    String error = obj.getString("Error Message");
                    Log.e("ServiceHandler", error );
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            setTimestamp("");
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
        return nodes;
    }
    /**
     * Keeps the text after the last '/' or backslash. When neither is present, both lastIndexOf
     * calls return -1, max is -1, and +1 gives 0, so the whole string is kept: "a/b\\c" gives "c",
     * and "pic" stays "pic".
     */
    private static String fileNamePart(String name) {
        return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    }

    /**
     * Any entry missing "Node" or a required key throws a JSONException that aborts the whole
     * list, and getNodes then returns no lists. Media found in earlier entries stays in
     * mediaArrayList.
     */
    private static List<Node> getNodeList(JSONArray jsonArray) throws JSONException {
        List<Node> nodes = new ArrayList<>();
        for (int i = 0; i< jsonArray.length(); i++){
            JSONObject mainNode = jsonArray.getJSONObject(i);
            JSONObject nodeJson = mainNode.getJSONObject("Node");
            Node node = new Node();
            node.setId(nodeJson.getInt(TAG_ID));
            node.setType(nodeJson.getInt(TAG_TYPE));
            node.setName(nodeJson.getString(TAG_NAME));

            // Content that reads as the text "null" is stored as is, with no HTML parsing and no
            // media scan.
            if(nodeJson.getString(TAG_CONTENT).equals("null")){
                node.setContent(nodeJson.getString(TAG_CONTENT));
            }else{
                // Jsoup wraps the fragment in a full html, head and body document, and that
                // wrapped form is what is stored as content afterwards.
                Document doc = Jsoup.parse( nodeJson.getString(TAG_CONTENT) );
                // The ~= selector finds the pattern anywhere in src, case-insensitively, so
                // "x.JPEG?v=2" matches too. The selection is rebuilt on every pass, but the
                // document is not changed, so the indexes stay valid.
                for (int j = 0; j < doc.select("img[src~=(?i)\\.(png|jpe?g|gif)]").size(); j ++) {
                    String src = doc.select("img[src~=(?i)\\.(png|jpe?g|gif)]").get(j).attr("src");
                    Media mediaItem = new Media();
                    // Type 0 marks an image; GetImage decodes type 0 as a bitmap and copies any
                    // other type as raw bytes.
                    mediaItem.setType(0);
                    try {
                        // Name is the last path segment without its extension, lowercased,
                        // URL-decoded, cut after any decoded slash, with spaces turned into
                        // underscores. Example: /files/My%20Pic.PNG gives my_pic. If decoding
                        // throws, for instance on a bare '%' or on a '/' after the last '.', the
                        // name stays unset but the item is still added.
                        mediaItem.setName( fileNamePart(URLDecoder.decode(src.substring(src.lastIndexOf("/") + 1, src.lastIndexOf(".")).toLowerCase(), "UTF-8")).replaceAll(" ", "_"));
                    } catch (UnsupportedEncodingException | IllegalArgumentException | IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    // The raw src is kept, not the decoded name; GetImage later appends it to the
                    // base URL.
                    mediaItem.setUrl(src);
                    mediaArrayList.add(mediaItem);
                }
                for (int j = 0; j < doc.select("a[href]").size(); j++){
                    String link = doc.select("a[href]").get(j).attr("href");
                    // The test is case-sensitive and matches anywhere in the link, so "clip.MP4"
                    // is skipped but "a.mp4x" is taken.
                    if(link.contains(".mp4") || link.contains(".3gp")){
                        Media mediaItem = new Media();
                        mediaItem.setType(1);
                        try {
                            // Unlike images, the extension is kept: /v/My%20Clip.mp4 gives
                            // "My%20Clip.mp4", which is lowercased, decoded to "my clip.mp4" and
                            // stored as "my_clip.mp4". Cutting after the last '/' cannot go out of
                            // range, so only decode errors are caught.
                            mediaItem.setName( fileNamePart(URLDecoder.decode(link.substring(link.lastIndexOf("/") + 1).toLowerCase(), "UTF-8")).replaceAll(" ", "_"));
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        mediaItem.setUrl(link);
                        mediaArrayList.add(mediaItem);
                    }
                }
                // The src and href values are left unchanged in the stored HTML.
                node.setContent(doc.toString());
            }
            node.setParent_menu_id(nodeJson.getString(TAG_PARENT_MENU_ID));
            node.setApp_id(nodeJson.getInt(TAG_APP_ID));
            node.setLevel(nodeJson.getString(TAG_LEVEL));
            node.setRef_node_id(nodeJson.getString(TAG_REF_NODE_ID));

            // some modes get fixed positions in the sort order
            if(nodeJson.getString(TAG_MODE).equals("1"))
                node.setNode_order(Integer.MAX_VALUE);
            else if(nodeJson.getString(TAG_MODE).equals("3"))
                node.setNode_order(Integer.MAX_VALUE -1);
            else if(nodeJson.getString(TAG_MODE).equals("5") && nodeJson.getString(TAG_LEVEL).equals("1"))
                node.setNode_order(-1);
            else if(nodeJson.getString(TAG_MODE).equals("5") && nodeJson.getString(TAG_LEVEL).equals("2"))
                node.setNode_order(1);
            else
                node.setNode_order(nodeJson.getInt(TAG_NODE_ORDER));

            // Mode "1" gets Integer.MAX_VALUE and mode "3" one less, so in ascending node_order
            // they sort last, with mode 1 after mode 3. Mode "5" gets -1 at level "1" and 1 at
            // level "2". Only the other cases read node_order, so it may be absent for those
            // modes.
            node.setMode(nodeJson.getString(TAG_MODE));
            node.setStatus(nodeJson.getInt(TAG_STATUS));
            node.setStatus_date(nodeJson.getString(TAG_STATUS_DATE));
            node.setCreated(nodeJson.getString(TAG_CREATED));
            node.setModified(nodeJson.getString(TAG_MODIFIED));
            node.setCategory(nodeJson.getInt(TAG_CATEGORY));
            // A "null" value becomes false; any other value goes to Util.stringToBool.
            if(nodeJson.getString(TAG_IS_PREMIUM).equals("null"))
                node.setIs_premium(false);
            else
                node.setIs_premium(Util.stringToBool(nodeJson.getString(TAG_IS_PREMIUM)));
            node.setFav(false);
            nodes.add(node);
        }

        return nodes;
    }

    /**
     * Downloads each media item in the given list on a background thread into the app-private
     * imageDir folder. Images are named "name.jpg"; other types are saved under their name as is.
     */
    private static class GetImage extends AsyncTask<Object, Object, Object> {
        private String imagename;
        private Bitmap bitmap;
        private FileOutputStream fos;
        private Context context;
        private String requestUrl;
        private List<Media> mediaList;

        private GetImage(List<Media> mediaList, Context context) {
            this.context = context;
            this.mediaList = mediaList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The fields imagename and requestUrl are overwritten on each pass, so they only hold
            // the current item.
            for (int i = 0; i < mediaList.size(); i++) {
                BufferedInputStream in = null;
                FileOutputStream fout = null;

                imagename = mediaList.get(i).getName();
                requestUrl = mediaList.get(i).getUrl();

                try {
                    // The URL is the base Impella.ImpellaUrl followed by the item's stored path,
                    // with no separator added.
                    Log.d("url", Impella.ImpellaUrl + requestUrl);
                    if (mediaList.get(i).getType() == 0) {
                        // decodeStream returns null when the bytes cannot be decoded, and that
                        // case only logs "bitmap null".
                        bitmap = BitmapFactory.decodeStream(new URL(Impella.ImpellaUrl + requestUrl).openConnection().getInputStream());
                        if (bitmap != null) {
                            // The application context is used here, not the context passed to the
                            // constructor; getDir creates imageDir if it does not exist yet.
                            ContextWrapper cw = new ContextWrapper(Impella.getAppContext());
                            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                            File photoPath = new File(directory, imagename + ".jpg");
                            photoPath.setReadable(true, false);
                            try {
                                FileOutputStream out = new FileOutputStream(photoPath);
                                // A write failure is caught here, so the path is still logged
                                // after it.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.close();
                            } catch (Exception e) {
                                Log.d("bitmap exception", e.getMessage());
                                e.printStackTrace();
                            }
                            Log.d("path",photoPath.getAbsolutePath());
                        } else {
                            Log.d("bitmap", "null");
                        }

                    }
                    else{
                        try {
                            URL url = new URL(Impella.ImpellaUrl + requestUrl);
                            in = new BufferedInputStream(url.openStream());

                            ContextWrapper cw = new ContextWrapper(Impella.getAppContext());
                            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                            File photoPath = new File(directory, imagename);
                            photoPath.setReadable(true, false);
                            fout = new FileOutputStream(photoPath);

                            // Copies in 1 KB chunks until read returns -1 at end of stream; each
                            // write uses count, so a short final chunk is written without stale
                            // bytes.
                            final byte data[] = new byte[1024];
                            int count;
                            while ((count = in.read(data, 0, 1024)) != -1) {
                                fout.write(data, 0, count);
                            }
                        } finally {
                            // Both streams are closed in finally, whichever of them was opened. An
                            // IOException from close reaches the outer catch and skips the item.
                            if (in != null) {
                                in.close();
                            }
                            if (fout != null) {
                                fout.close();
                            }
                        }
                        System.out.println("Done");
                    }
                } catch (Exception e) {
                    // a failed item is skipped and the next one is tried
                }
            }
            // No result is produced; the downloaded files are the only output.
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
        }
    }

    /**
     * Callback type that getNodes casts its Context to.
     */
    public interface DownloadListener{
        void onDownloadingComplete();
    }
}
