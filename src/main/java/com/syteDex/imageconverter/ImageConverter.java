/*
 * Cordova plugin that turns a base64-encoded image string from the web layer into a PNG file in
 * the shared Pictures directory. execute dispatches on the action name. ping answers with a fixed
 * message. saveBase64PNG writes a file named by timestamp and registers it with the media store
 * and scanner. saveBase64PNGMail writes a uniquely named file and returns its absolute path. Both
 * save actions decode the string, rebuild a Bitmap and re-encode it as PNG.
 */
package com.syteDex.imageconverter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class ImageConverter extends CordovaPlugin {

	@SuppressLint("NewApi")
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {

		Log.d("NTIC", "executing imagte converter");
		System.out.println("image converter test");
		boolean retSuccess = false;

		try {
			// The base context serves both the media store insert and the media scanner below;
			// getting it inside the try means a missing activity also lands in the outer catch.
			Context context = cordova.getActivity().getBaseContext();

			if (action.equals("ping")) {
				callbackContext.success("PONG! demo image plugin ready.");
				retSuccess = true;

			} else if (action.equals("saveBase64PNG")) { // convert base 64 string into png
				// input: base64 png data string
				// output: image stored in the public pictures directory and the media store

				String imgString = args.getString(0);

				// Malformed base64 input throws here and ends up in the outer catch, which returns
				// false without sending any callback.
				byte[] imgPngData = Base64.decode(imgString, Base64.DEFAULT);

				// convert image data to bitmap
				Bitmap bMap = BitmapFactory.decodeByteArray(imgPngData, 0,
						imgPngData.length);
				
				String imageFileName = null;

				try {
					// try to save image in picture directory
					
					File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"");
					// mkdirs also creates any missing parent folders; its result is ignored, so a
					// failure only shows up when the file is opened below.
					if(!path.isDirectory())
						path.mkdirs();

								
					long dateTaken = System.currentTimeMillis();
					Date dat = new Date (dateTaken);
					// Names resolve only to the second, so two saves within the same second
					// produce the same name; createNewFile then leaves the existing file and the
					// stream overwrites it.
					SimpleDateFormat sdf = new SimpleDateFormat ("dd_MM_yyyy_HH_mm_ss");
					imageFileName = "listra_"+sdf.format(dat);

					
					File image = new File(path,imageFileName+".png");
					image.createNewFile();

					BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(image));
					try {
						// PNG is lossless, so the quality value 100 has no effect; a bitmap that
						// failed to decode is null here and throws, which the surrounding catch
						// reports as an error.
						bMap.compress(Bitmap.CompressFormat.PNG, 100, fos);

						fos.flush();
					} finally {
						fos.close();
					}
					
					// insertImage adds a copy to the media store under the given title and
					// description and returns its content URI string, or null on failure, which is
					// only printed.
					String savedImage = MediaStore.Images.Media.insertImage(context.getContentResolver(), image.getAbsolutePath(),"Foto-Gimmick", "Lindenstrassen-App Foto-Gimmick Aufnahme");
					
					System.out.println("file written!!");
					System.out.println("file location: "+savedImage);
					
					// Scanning the written path makes the file itself visible to gallery apps,
					// apart from the media store copy.
					MediaScannerConnection.scanFile(context, new String[] { image.getAbsolutePath() }, null, null);
					callbackContext.success();
										
				} catch (Exception e) {
					System.out.println("NTIC: Error!!");
					e.printStackTrace();
					callbackContext.error("could not store image");
				}

				// Set even when the inner catch sent an error, so execute still returns true for a
				// failed save.
				retSuccess = true;
				

			} else if (action.equals("saveBase64PNGMail")) {
				// input: base64 png data string
				// output: local image path

				String imgString = args.getString(0);

				byte[] imgPngData = Base64.decode(imgString, Base64.DEFAULT);
				if (imgPngData == null)
					Log.d("NTIC", "no image data!");

				String retPath = "";

				// convert image data to bitmap
				Bitmap bMap = BitmapFactory.decodeByteArray(imgPngData, 0,
						imgPngData.length);

				String imageFileName = null;

				try {
					File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"");
					if(!path.isDirectory()){
						boolean ret = path.mkdirs();
						System.out.println("created directory result: "+ret);
					}

										
					imageFileName = "listra"+System.currentTimeMillis();
					
					// createTempFile inserts random characters between the prefix and the .png
					// suffix, so calls within the same millisecond still get distinct files.
					File image = File.createTempFile(imageFileName, ".png", path);
					retPath = image.getAbsolutePath();			
																								
					BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(image));			
					try {
						bMap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						
						fos.flush();
					} finally {
						fos.close();
					}
					// The absolute path is the only result handed back to the caller.
					callbackContext.success(retPath);
					
				} catch (Exception e) {
					System.out.println("NTIC: Error!!");
					e.printStackTrace();
					callbackContext.error("could not store image");
				}

				retSuccess = true;
			}

			else {

				// Unknown actions get an error callback and a false return.
				callbackContext.error("could not store image");
				retSuccess = false;
			}

		} catch (Exception e) {

		}

		// The three actions return true; unknown actions and any exception, including bad
		// arguments, return false.
		return retSuccess;

	}

}
