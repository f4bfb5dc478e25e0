/*
 * Shared static helpers and string constants used across the app. The helpers parse "1"/"0" flags,
 * check network state, show a fixed offline dialog, test whether a service class is running, copy
 * a saved image from the app's private image directory into the cache directory, and hand a video
 * URI to an external viewer. The methods keep no state between calls; each one works only on the
 * context or arguments it is given, except isMyServiceRunning, which uses the application context.
 */
package com.quadalix.impella.utility;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.quadalix.impella.avtivitiy.Impella;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * this class have all required static methods and global parameter strings.
 */
public class Util {
	
	   public static final String MEDIA_DOWNLOAD_SERVICE = "MediaDownloadIntentService";
	   
	   public static String Status = "Status";
	   public static String Failure = "Failure";
	   public static String Success = "Success";
	   public static String Data = "Data";
	   public static String  UserNodes= "UserNodes";
	   public static String NewFavorite= "new_favorites";
	   public static String DeleteUserNode= "delete_user_nodes";
	   public static String DeletedNodes= "nodes";
	   public static String NewPlaylist= "new_playlist";
	   public static String PlaylistName= "name";
	   public static String PlaylistItems= "items";

	   public static String  RefNodeId= "ref_node_id";
	   public static String  UserNodeId= "id";
	   public static String  UserNodeTimeStamp= "userNodeTimeStamp";
	   public static String  Deleted= "Deleted";
	   public static String  Modified= "Modified";
	   public static String  Created= "Created";
	   public static String  Time= "Time";
	   public static String  Detail= "Detail";
	   public static String  Error_Message= "Error Message";
	   public static String  Timestamp= "timestamp";
	   public static String  EmailPattern= "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";
	   public static String  Onboarding_Complete = "onboarding_complete";
	   
	    /**
	     * Only the exact strings "1" and "0" are accepted; "true" or " 1" throws
	     * IllegalArgumentException, and null throws NullPointerException.
	     */
	    public static boolean stringToBool(String bool) {
	        if (bool.equals("1")) {
	            return true;
	        } else if (bool.equals("0")) {
	            return false;
	        } else {
	            throw new IllegalArgumentException(bool + " is not a bool. Only 1 and 0 are.");
	        }
	    }
	    
		 public static boolean isOnline(Context ctx) {
		        ConnectivityManager cm =
		            (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		        // getActiveNetworkInfo returns null when there is no default network; a network
		        // that is still connecting counts as online.
		        NetworkInfo netInfo = cm.getActiveNetworkInfo();
		        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		        	Log.d("isOnline", "true");
		    		return true;
		        }
		        Log.d("isOnline", "false");
		        return false;
		 }
		 
		 /**
		  * Needs a context that can show windows, normally an Activity; the dialog cannot be
		  * cancelled by back or an outside tap, so only Dismiss closes it.
		  */
		 public static void showConnectionError(Context context)
		    {
		    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		    	
		        alertDialogBuilder.setTitle("Error");
		        alertDialogBuilder.setMessage("The internet connection appears to be offline.")
		                .setCancelable(false)
		                .setNeutralButton("Dismiss",new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog,int id) {
		                    	dialog.cancel();
		                    }
		                })
		                ;
		 
		        AlertDialog alertDialog = alertDialogBuilder.create();
		        alertDialog.show();
		        
		    }
		 
		 /**
		  * Compares fully qualified class names against every running service the system reports;
		  * on newer Android versions that report covers only this app's own services.
		  */
		 public static boolean isMyServiceRunning(Class<?> serviceClass) {
			    ActivityManager manager = (ActivityManager) Impella.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
			    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			        if (serviceClass.getName().equals(service.service.getClassName())) {
			            return true;
			        }
			    }
			    return false;
			}
		 
		  public static File exportFile(Context context, String fileName) {
			   
			  	File imageFile = context.getDir("imageDir", Context.MODE_PRIVATE);
	            // The substring keeps the leading slash, e.g. "media/pic.jpg" gives "/pic.jpg",
	            // which File resolves to imageDir/pic.jpg; a name without "/" makes substring(-1)
	            // throw StringIndexOutOfBoundsException.
	            File inImage = new File(imageFile, fileName.substring(fileName.lastIndexOf("/")));
	            		  
			    File cacheDir = context.getCacheDir();
			    File dir = new File(cacheDir.getPath());
			    int flag=-1;
			    // flag becomes 0 only when the cache directory already exists or could be created;
			    // otherwise the method returns null without copying.
			    if (dir.exists() == false && dir.mkdir())
			    {
			      flag = 0;
			    } 
			    else if(dir.exists() == true)
			    {
			    	flag = 0;
			    }
			    if (flag==0)
			    {
						// copy file to dir
						File dst = new File(dir.getPath() +  fileName.substring(fileName.lastIndexOf("/")));
						// The copy goes to the cache directory under the same file name, e.g.
						// cache/pic.jpg, replacing any file already there.
						FileChannel inChannel = null;
						FileChannel outChannel = null;
						try 
						{
							inChannel = new FileInputStream(inImage).getChannel();
							outChannel = new FileOutputStream(dst).getChannel();
							// transferTo copies the whole file in one call; a missing source or
							// any I/O error returns null instead of a partial file.
							inChannel.transferTo(0, inChannel.size(), outChannel);
							if (inChannel != null) {inChannel.close();}
							if (outChannel != null) {outChannel.close();}
						
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							return null;
						}catch (IOException e) {
							e.printStackTrace();
							return null;
						} 
						  
					
						return dst;
				} 
			return null;
		}
		  
		public static void showVideoView(Context mContext, Uri imagepath)
		{
			  Intent intent = new Intent();
			  intent.setAction(android.content.Intent.ACTION_VIEW);
			  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			  intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			  intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			  intent.setDataAndType(imagepath, "video/*");
	        
			  List<ResolveInfo> resInfoList = mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			  for (ResolveInfo resolveInfo : resInfoList) 
			  {
				  // Read and write access is granted to each package that can handle the intent,
				  // not only through the intent flags; if no app resolves, startActivity throws
				  // ActivityNotFoundException.
				  mContext.grantUriPermission(resolveInfo.activityInfo.packageName, imagepath, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			  }
			  mContext.startActivity(intent);
		}
	  

}
