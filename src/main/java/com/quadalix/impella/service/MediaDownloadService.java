/*
 * Downloads a parcelable list of media items into the app's private "imageDir" directory, running
 * each start's work on a new Thread. Type 0 items are decoded to a Bitmap and re-encoded under
 * their name plus ".jpg", others are streamed under their name, and every path goes through
 * resolveInDirectory. Existing files are overwritten without being deleted first, and a failed
 * write leaves in place whatever was already written. After the loop the thread clears the
 * "mediaDownloaded" TinyDB flag and broadcasts PROCESS_RESPONSE.
 */
package com.quadalix.impella.service;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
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

/**
 * Plain started Service: onStartCommand runs the downloads on a worker thread of their own, and
 * the service stops itself after one pass over the list.
 */
public class MediaDownloadService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service can only be started.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d("background - imppella","service start");
        // Runs on the main thread before the worker starts, so showing the toast here needs no
        // Looper of its own.
        Toast.makeText(getApplicationContext(), "media download service on create!", Toast.LENGTH_LONG).show();

        // The downloads run on a worker thread, as network access on the main thread throws.
        new Thread() { @Override public void run() {
        // The intent must carry extras with a "mediaList" parcelable list. A sticky restart after
        // the process was killed brings a null intent, which has nothing to download.
        ArrayList<Media> medias = intent == null ? new ArrayList<Media>() : intent.getExtras().<Media>getParcelableArrayList("mediaList");


        // count and output are shared by all iterations, and output is reassigned for each item.
        int count;
        FileOutputStream output = null;


        // Items are handled in list order with no duplicate check.
        for (int i=0 ; i<medias.size() ; i++ ) {

            String fileName = medias.get(i).getName();
            String fileUrl = medias.get(i).getUrl();

            try {
                URL url = null;



                Log.d("url",Impella.ImpellaUrl + fileUrl);
                // Type 0 goes through BitmapFactory and is re-encoded, and other types are copied
                // unchanged.
                if(medias.get(i).getType() == 0){
                    URL imageUrl = new URL(Impella.ImpellaUrl + fileUrl);


                    InputStream in = imageUrl.openConnection().getInputStream(); //get bitmap from url
                    // A null result means the bytes were not a decodable image, and the item is
                    // skipped with nothing written.
                    Bitmap bmImg = BitmapFactory.decodeStream(in); //convert bitmap
                    in.close();

                    if(bmImg!=null ) {


                        //create a file to write bitmap data
                        ContextWrapper cw = new ContextWrapper(Impella.getAppContext());
                        File  directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                        // A name that escapes imageDir throws IOException here, which the outer
                        // catch logs.
                        File  outputFile= resolveInDirectory(directory, fileName+".jpg");
                        outputFile.setReadable(true, false);


                        try {
                            // FileOutputStream truncates any existing file, and if compress fails
                            // the error is only logged.
                            output = new FileOutputStream(outputFile);
                            bmImg.compress(Bitmap.CompressFormat.PNG, 100, output); //save compress bitmap image in file
                            output.close();

                        }catch(Exception ex){
                            Log.d("bitmap exception",String.valueOf(ex.getMessage()));
                            ex.printStackTrace();
                        }

                        Log.d("path",outputFile.getAbsolutePath());

                    }else{
                        Log.d("bitmap", "null");
                        continue;
                    }

                }

                else {
                    InputStream input = null;
                    output = null;
                    // This try has no catch of its own: finally closes the streams, then any
                    // failure reaches the outer catch, and a partly written file remains.
                    try {

                        url = new URL(Impella.ImpellaUrl + fileUrl);
                        input = new BufferedInputStream(url.openStream());

                        ContextWrapper cw = new ContextWrapper(Impella.getAppContext());
                        File  directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                        File  file = resolveInDirectory(directory, fileName);
                        file.setReadable(true, false);

                        byte data[] = new byte[1024];


                        output = new FileOutputStream(file);

                        while ((count = input.read(data, 0, 1024)) != -1) {
                            output.write(data, 0, count);
                        }

                    } finally {
                        // input stays null if URL creation or openStream threw, which is why it is
                        // checked before close.
                        if (input != null)
                            input.close();

                        if (output != null)
                            output.close();

                    }

                    System.out.println("Done");
                }
            }
            catch(Exception e){
                Log.d("except",String.valueOf(e.getLocalizedMessage()));
            }


        }
        // Runs after the loop even when every item failed, so the flag is always cleared at the
        // end of a pass.
        TinyDB tinydb = new TinyDB(Impella.getAppContext());
        tinydb.putBoolean("mediaDownloaded", false);

        //process response
        Intent localIntent =
                new Intent();
        localIntent.setAction("com.algotrek.impella.avtivitiy.intent.action.PROCESS_RESPONSE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Broadcasts the Intent to receivers.
        sendBroadcast(localIntent);
        stopSelf();
        }}.start();


        // After the process is killed the system may restart the service with a null intent, which
        // the thread turns into an empty list, so only the flag reset, the broadcast and stopSelf
        // run.
        return START_STICKY;
    }

    /**
     * Accepts a name only if its canonical path, with "..", "." and symbolic links resolved,
     * starts with the directory's canonical path plus a separator, so "../x" throws IOException
     * and a sibling such as "imageDir2" does not pass.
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
        super.onDestroy();
        Log.d("MediaDownloadService", "Download complete.");
    }
}
