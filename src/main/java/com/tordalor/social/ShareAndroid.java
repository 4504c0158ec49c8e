/*
 * Shares an image and text through the Android chooser. The image file is decoded and written as a
 * PNG copy, named by the current time in milliseconds, under the public Pictures directory. The
 * media scanner is asked to index the copy, and a send intent is launched with the text and, if
 * the copy was written, the file as a stream. Native code is then told the dialog closed.
 */
package com.tordalor.social;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ShareAndroid {

	/**
	 * Implemented in native code through JNI.
	 */
	public static native void onShareDialogClosedAndroid(boolean dismissed);
	
	public static void showShareViewAndroid(String image_file_path, String titleText, String urlText){
		
		// decodeFile returns null for an unreadable image. compress then throws, and the catch
		// below drops the attachment.
		Bitmap bm_to_save = BitmapFactory.decodeFile(image_file_path);
		
		File end_file = ShareAndroid.getAlbumStorageDir("Tordalor/"+System.currentTimeMillis()+".png");
		// mkdirs in getAlbumStorageDir creates the whole path as directories, the .png name
		// included. Deleting that empty directory frees the name for the file written next.
		if(end_file != null && end_file.exists()) end_file.delete();
		
		FileOutputStream out = null;
		try 
		{
		    // A null end_file makes this constructor throw, which also leads to a text-only share.
		    out = new FileOutputStream(end_file);
		    bm_to_save.compress(Bitmap.CompressFormat.PNG, 100, out);
		    out.flush();
		    out.close();
		} catch (Exception e) 
		{
		    e.printStackTrace(); 
		    // Any failure to decode or write closes and removes the file and leaves end_file null,
		    // so the share carries text only.
		    if (out != null) {
		        try { out.close(); } catch (Exception ignored) {}
		        end_file.delete();
		    }
		    end_file = null;
		}
		
		Uri output_file_uri = null;
		
		if(end_file != null){
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			output_file_uri = Uri.fromFile(end_file);
			mediaScanIntent.setData(output_file_uri);
			Cocos2dxActivity.getContext().sendBroadcast(mediaScanIntent);
		}
	    
		Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("image/*");
        String shareText = titleText+" "+urlText;
        share.putExtra(Intent.EXTRA_TEXT, shareText);
        if(end_file != null) share.putExtra(Intent.EXTRA_STREAM, output_file_uri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Cocos2dxActivity.getContext().startActivity(Intent.createChooser(share, "Share using"));
        
        // The chooser gives no result, so the dialog is simply assumed closed.
        ShareAndroid.onShareDialogClosedAndroid(true);
		
	}
	
	/**
	 * Returns null whenever mkdirs returns false, which also happens when the path already exists.
	 */
	public static File getAlbumStorageDir(String albumName) {
	    // Get the directory for the user's public pictures directory. 
	    File file = new File(Environment.getExternalStoragePublicDirectory(
	            Environment.DIRECTORY_PICTURES), albumName);
	    if (!file.mkdirs()) {
	        
	        file = null;
	        
	    }
	    return file;
	}
	
}
