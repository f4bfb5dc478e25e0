/*
 * Downloads a parcelable list of media items into the app's private "imageDir" directory, handling
 * each start intent on the IntentService worker thread. Each address is Impella.ImpellaUrl plus
 * the item's url: type 0 items are decoded to a Bitmap and re-encoded under their name plus
 * ".jpg", others are copied byte for byte under their name, and every path goes through
 * resolveInDirectory. The "mediaDownloaded" flag is cleared and PROCESS_RESPONSE is broadcast at
 * the end of every handled intent, and again in onDestroy. A receiver can therefore get the action
 * once per intent plus once more when the service stops.
 */
package com.quadalix.impella.service;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.quadalix.impella.avtivitiy.Impella;
import com.quadalix.impella.model.Media;
import com.quadalix.impella.utility.TinyDB;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class MediaDownloadIntentService extends IntentService {
    /**
     * The name passed to super becomes the name of the worker thread that runs onHandleIntent.
     */
    public MediaDownloadIntentService() {
        super("MediaDownloadIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("Media","MyIntentService onCreate() method is invoked.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to restart the service after its process is killed, and
        // that restart can deliver a null intent.
        super.onStartCommand(intent,startId,startId);
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Toast.makeText(getApplicationContext(), "Intent service start!", Toast.LENGTH_LONG).show();
        Log.d("background - impella","service intent start");


        Log.d("MediaService","start");

        // The intent must carry extras with a "mediaList" parcelable list. A sticky restart after
        // the process was killed brings a null intent, which has nothing to download.
        if (intent == null) return;
        // Without extras getExtras() returns null and this throws, and a missing key gives a null
        // list that fails at medias.size().
        ArrayList<Media> medias=intent.getExtras().getParcelableArrayList("mediaList");


        // Shared across iterations, and each branch reassigns what it uses before use.
        int count;
        FileOutputStream output = null;
        File directory = null;
        File file = null;
        File outputFile= null;



        // Items are processed in list order with no duplicate check, so a URL listed twice is
        // fetched twice and the second write replaces the first.
        for (int i=0 ; i<medias.size() ; i++ ) {

            String fileName = medias.get(i).getName();
            String fileUrl = medias.get(i).getUrl();

            try {
                URL url = null;

                Log.d("url",Impella.ImpellaUrl + fileUrl);
                // Type 0 goes through BitmapFactory and is re-encoded, and any other type is saved
                // exactly as received.
                if(medias.get(i).getType() == 0){
                    URL imageUrl = new URL(Impella.ImpellaUrl + fileUrl);


                        InputStream in = imageUrl.openConnection().getInputStream(); //get bitmap from url
                        // Returns null for bytes that are not a decodable image, and that case is
                        // logged and skipped below.
                        Bitmap bmImg = BitmapFactory.decodeStream(in); //convert bitmap
                        in.close();

                        if(bmImg!=null ) {


                            //create a file to write bitmap data
                            ContextWrapper cw = new ContextWrapper(Impella.getAppContext());
                            directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                            // resolveInDirectory throws IOException for a name that escapes
                            // imageDir, and the outer catch logs it and drops the item.
                            outputFile= resolveInDirectory(directory, fileName+".jpg");
                            outputFile.setReadable(true, false);
                            String fullPath=directory.getPath();
                            // A leftover file is deleted first, and if deletion fails
                            // FileOutputStream still truncates it when it opens.
                            if(outputFile.exists()) {
                                if(outputFile.delete()){
                                    System.out.println("file Deleted :" + fullPath);
                                    outputFile=new File(directory, fileName+".jpg");
                                }else{
                                    System.out.println("file not Deleted :" + fullPath);
                                }
                            }

                            try {
                                output = new FileOutputStream(outputFile);
                                bmImg.compress(Bitmap.CompressFormat.PNG, 100, output); //save compress bitmap image in file
                                output.close();

                            }catch(Exception ex){
                                // On a failed write the partial file is removed, so no truncated
                                // image is left behind.
                                if (outputFile.exists()) {
                                    if(outputFile.delete()){
                                        System.out.println("file Deleted :" + fullPath);
                                    }else{
                                        System.out.println("file not Deleted :" + fullPath);
                                    }
                                }
                                Log.d("bitmap exception",String.valueOf(ex.getMessage())); //exception in bitmap saving to file
                                ex.printStackTrace();
                            }

                            Log.d("path",outputFile.getAbsolutePath());

                        }else{
                            Log.d("bitmap", "null"); //did not got the image from the url
                            continue;
                        }

                }

                else {
                    InputStream input = null;
                    output = null;
                    try {

                        url = new URL(Impella.ImpellaUrl + fileUrl);
                        // If the stream cannot be opened, no file is created or removed and the
                        // inner catch at the end of this branch handles it.
                        input = new BufferedInputStream(url.openStream());

                        ContextWrapper cw = new ContextWrapper(Impella.getAppContext());
                        directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                        file = resolveInDirectory(directory, fileName);
                        file.setReadable(true, false);

                        String fullPath = directory.getPath();

                        // Removes the previous copy before writing, and if that fails
                        // FileOutputStream overwrites it in place.
                        if(file.exists()) {
                            if(file.delete()){
                                System.out.println("file Deleted :" + fullPath);
                                file = new File(directory, fileName);
                            }else{
                                System.out.println("file not Deleted :" + fullPath);
                            }
                        }

                        byte data[] = new byte[1024];

                        try {
                            output = new FileOutputStream(file);

                            // Each read fills up to 1024 bytes and returns the count, which is
                            // written as-is, or -1 at end of stream.
                            while ((count = input.read(data, 0, 1024)) != -1) {
                                output.write(data, 0, count);
                            }
                        } catch (Exception em) {
                            // Deleting a half-written download keeps imageDir free of truncated
                            // files.
                            if (file.exists()) {
                                if(file.delete()){
                                    System.out.println("file Deleted :" + fullPath);
                                }else{
                                    System.out.println("file not Deleted :" + fullPath);
                                }
                            }
                            Log.d("exception", String.valueOf(em.getMessage()));
                            em.printStackTrace();
                        } finally {
                            // input cannot be null here because openStream succeeded before this
                            // try, so closing it in finally releases the connection on every path.
                            input.close();

                            if (output != null)
                                output.close();

                        }

                        System.out.println("Done");
                    } catch (Exception j) {
                        // Handles failures in opening, resolving or closing, then continues with
                        // the next item.
                        Log.d("except", String.valueOf(j.getLocalizedMessage()));
                        continue;
                    }
                }
            }
            catch(Exception e){
                // Handles errors the inner handlers do not catch, such as a malformed URL or a
                // failed connection for an image.
                Log.d("except",String.valueOf(e.getLocalizedMessage()));
            }


        }

        // Runs once the loop ends, even if every item failed, so the flag is cleared whatever the
        // outcome.
        TinyDB tinydb = new TinyDB(Impella.getAppContext());
        tinydb.putBoolean("mediaDownloaded", false);

        //process response
        Intent localIntent =
                new Intent();
        // Receivers match on this action together with CATEGORY_DEFAULT.
        localIntent.setAction("com.algotrek.impella.avtivitiy.intent.action.PROCESS_RESPONSE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Broadcasts the Intent to receivers.
        sendBroadcast(localIntent);
        Log.d("MediaService","finish");


        Log.e("MediaService","finished");
    }

    /**
     * Accepts a name only if its canonical path, with "..", "." and symbolic links resolved, lies
     * under the directory's canonical path plus a separator, so "../x" throws and a sibling like
     * "imageDir2" is not treated as inside "imageDir".
     */
    private static File resolveInDirectory(File directory, String name) throws IOException {
        File target = new File(directory, name);
        String base = directory.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    @Override
    public void onDestroy() {
        // Also runs when the queue empties, so after a batch the flag reset and broadcast come
        // once more on top of the one from onHandleIntent.
        super.onDestroy();
        TinyDB tinydb = new TinyDB(Impella.getAppContext());
        tinydb.putBoolean("mediaDownloaded", false);

        //process response
        Intent localIntent =
                new Intent();
        localIntent.setAction("com.algotrek.impella.avtivitiy.intent.action.PROCESS_RESPONSE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Broadcasts the Intent to receivers.
        sendBroadcast(localIntent);
        Log.e("MediaService","finish");
    }
}
