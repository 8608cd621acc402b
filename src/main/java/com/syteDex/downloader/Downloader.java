/*
 * Serves file-cache actions called from JavaScript: checking that external storage is mounted, and
 * reading, writing, listing and deleting files in the app's external files directory, plus
 * downloading a URL into it. Names coming from JavaScript go through resolveInside, which throws
 * an IOException for any name that resolves outside its base directory. A download runs on
 * Cordova's thread pool: execute stores the arguments and the callback in static fields, and the
 * background task streams into a part file. That task reports start, progress, complete, cancel or
 * an error through the kept callback, and cancelDownload only sets the volatile cancelFlag, which
 * the copy loop checks between reads.
 */
package com.syteDex.downloader;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plug-in for downloading files into the app's external files directory
 * and managing the cached files and their meta data.
 */

public class Downloader extends CordovaPlugin {

	/**
	 * Static, so every plugin instance shares them; execute writes source, dest, part and dir for
	 * startDownload, and the pool thread reads them after execute has returned.
	 */
	static JSONArray inputArgs;
	static String source;
	static String dest;
	static String dir;
	static String part;
	static Context currentContext;
	/**
	 * Kept open for the running download, so progress, complete, cancel and error messages reach
	 * the startDownload call rather than whatever call is being handled at the time.
	 */
	static CallbackContext downloadCallback;
	static CallbackContext callback;
	/**
	 * Zero while a download may go on; cancelDownload sets it to -1, and the download task resets
	 * it to 0 just before its copy loop. It is volatile so a write from the plugin thread is seen
	 * by the pool thread.
	 */
	static volatile int cancelFlag = 0;

	
	/**
	 * Returns the app-specific external files directory
	 */

	public File getDirectory() {

		Context context = cordova.getActivity().getApplicationContext();
		return context.getExternalFilesDir(null);

	}

	/**
	 * Resolves the given name against the base directory and makes sure the
	 * result stays within that directory.
	 */

	private static File resolveInside(File base, String name) throws IOException {

		// A null base falls back to the process's current directory, because new File("") is
		// relative and becomes absolute once made canonical.
		File baseDir = (base != null ? base : new File("")).getCanonicalFile();
		// Making the path canonical removes ".." and symbolic links before the check, so "../x"
		// against /data/files becomes /data/x and is rejected.
		File f = new File(baseDir, name).getCanonicalFile();
		String basePath = baseDir.getPath();
		// The trailing separator keeps a sibling such as /data/files2 from passing as inside
		// /data/files, which a plain prefix test would allow.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

		// A name that resolves to the base itself, such as ".", is accepted through the equals
		// test.
		if (!f.equals(baseDir) && !f.getPath().startsWith(prefix))
			throw new IOException("invalid file name: " + name);

		return f;
	}
	
	/**
	 * Returns boolean indicating whether external storage is available or not.
	 */

	public static boolean checkExternalStorage() {

		String state = Environment.getExternalStorageState();

		// Only a read-write mount counts; a read-only mount reports a different state and gives
		// false.
		if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			return true;
		} else
			return false;
	}

	/**
	 * Returns how many bytes are free at the given path, or 0 if external
	 * storage is not available.
	 * 
	 * @param path
	 */

	@SuppressWarnings("deprecation")
	public static long getAvailableSpace(String path) {

		if (!checkExternalStorage()) {

			// "SD card not Available"
			return 0;
		}

		// Retrieve the top-level directory on this storage device
		StatFs stat_fs = new StatFs(path);

		// How many bytes in each block in this directory
		long block_size = stat_fs.getBlockSize();

		// How many blocks free in this directory
		long n_blocks = stat_fs.getAvailableBlocks();

		// How many total bytes
		long n_bytes = block_size * n_blocks;

		// Return free size
		return n_bytes;

	}

	/**
	 * Java functions callable from JS.
	 */

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {

		// Each known action answers through callbackContext. startDownload answers once at once
		// and then keeps answering from the pool thread after this method has returned.
		PluginResult pluginResult;
		PluginResult progressResult;
		String result = "";

		if (action.equalsIgnoreCase("checkStorage")) {

			if (checkExternalStorage()) {
				progressResult = new PluginResult(PluginResult.Status.OK,
						"success");
				callbackContext.sendPluginResult(progressResult);
				
			} else {
				progressResult = new PluginResult(PluginResult.Status.ERROR,
						"failure");
				callbackContext.sendPluginResult(progressResult);
				
			}
			
		} else if (action.equalsIgnoreCase("readMetaData")) {
			
			try {

				String filename = args.getString(0);
				String strFile = "";
			    File f = resolveInside(getDirectory(), filename);
			    FileInputStream fstream = new FileInputStream(f);			    
			    DataInputStream in = new DataInputStream(fstream);
			    BufferedReader br = new BufferedReader(new InputStreamReader(in));
			    String strLine;
			    // Lines are joined with no separator, so a file holding "a" and "b" on two lines
			    // comes back as "ab".
			    while ((strLine = br.readLine()) != null){
						strFile = strFile + strLine;
				}
			    in.close();

			    result = strFile;

			} catch (Exception e) {
				// On any failure, such as a missing file or a rejected name, result stays empty
				// and the OK result below is still sent.
				System.err.println("Error: " + e.getMessage());
			}			

			progressResult = new PluginResult(PluginResult.Status.OK, result);
			callbackContext.sendPluginResult(progressResult);
			
		} else if (action.equalsIgnoreCase("getCacheDirectory")) {
			
			try {
				File f = getDirectory();
				pluginResult = new PluginResult(PluginResult.Status.OK, f
						.getAbsolutePath());
	
			} catch (Exception e) {
				pluginResult = new PluginResult(PluginResult.Status.ERROR, "");
			}
			callbackContext.sendPluginResult(pluginResult);

		} else if (action.equalsIgnoreCase("createMetaFile")) {
			
			File f = getDirectory();
			
			boolean error = false;
			
			try {

				// read arguments
				String uri = args.getString(0);
				// Arguments are positional: uri, stored filename, keyname, which names the
				// metadata file, display name, expiry number and extra JSON text.
				String filename = args.getString(1);
				String keyname = args.getString(2);
				String displayname = args.getString(3);
				int	expires = args.getInt(4);
				String	extra = args.getString(5);
				
				// create or overwrite a file
											
				File fOut = resolveInside(f, keyname + ".json");
		
				// Removing an earlier file replaces any metadata already stored under the same
				// keyname.
				if (fOut.exists())
					fOut.delete();
				
				fOut.createNewFile();			

				JSONObject metaData = new JSONObject();
				
				metaData.put("source", uri);
				metaData.put("filename", filename);
				metaData.put("name", displayname);
				metaData.put("expires", expires);
				// extra must be the text of a JSON object, such as {"k":1}; anything else throws
				// and leads to an ERROR result.
				metaData.put("extra", new JSONObject(extra));

				FileWriter fw = new FileWriter(fOut);
				fw.write(metaData.toString());
				fw.flush();
				fw.close();
					
			} catch (Exception e) {
				e.printStackTrace();
				error = true;
			}
			
			if (!error){
				progressResult = new PluginResult(PluginResult.Status.OK, result);
				callbackContext.sendPluginResult(progressResult);
				
			} else {
				progressResult = new PluginResult(PluginResult.Status.ERROR, "");
				callbackContext.sendPluginResult(progressResult);
			}
			
					
		} else if (action.equalsIgnoreCase("deleteFile")){
			String filename;

			try {
				
				filename = args.getString(0);

				File dir = getDirectory();
				File f = resolveInside(dir, filename);

				// The result tells three cases apart: "notfound", "deleted", or "undeletable" when
				// File.delete returns false, as it does for a directory that is not empty.
				if (!f.exists()){
					progressResult = new PluginResult(PluginResult.Status.ERROR, "notfound");
				} else if (f.delete()){
					progressResult = new PluginResult(PluginResult.Status.OK, "deleted");
				} else {
					progressResult = new PluginResult(PluginResult.Status.ERROR, "undeletable");
				}

			} catch (Exception e) {	

				e.printStackTrace();
				progressResult = new PluginResult(PluginResult.Status.ERROR, "exception");
				
			}

			callbackContext.sendPluginResult(progressResult);
						
		} else if (action.equalsIgnoreCase("readCacheFiles")){

			JSONArray resultJson = new JSONArray();

			try {

				File dir = getDirectory();
				// Gives only the names of the top level, in no guaranteed order; if listFiles
				// returns null, the loop throws, the exception is caught, and an empty array goes
				// out with OK.
				File[] fileList = dir.listFiles();

				for (File file : fileList)
					resultJson.put(file.getName());

			} catch (Exception e) {	}
							
			progressResult = new PluginResult(PluginResult.Status.OK, resultJson);
			callbackContext.sendPluginResult(progressResult);
			
		} else if (action.equalsIgnoreCase("startDownload")) {

			if (!checkExternalStorage()) {
				progressResult = new PluginResult(PluginResult.Status.ERROR,
						"nosdcard");
				callbackContext.sendPluginResult(progressResult);
				return true;
			}

			// Stored before the arguments are read, so the background task and any error it
			// reports use this call's callback.
			downloadCallback = callbackContext;

			try {

				source = args.getString(0);
				dest = args.getString(1);
				part = args.getString(2);
				dir = args.getString(3);
							

			} catch (Exception e) {

			}

			try {

				progressResult = new PluginResult(PluginResult.Status.OK,
						new JSONObject("{message:\"start\"}"));
				// Keeping the callback open lets later progress and final messages reach this same
				// JavaScript call.
				progressResult.setKeepCallback(true);
				callbackContext.sendPluginResult(progressResult);

			} catch (Exception e) {

			}

			// The application context is stored because the task resolves the part and destination
			// files after execute has returned.
			currentContext = cordova.getActivity().getApplicationContext();
			
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					PluginResult progressResult;
					try {
						
						File root = Environment.getExternalStorageDirectory();
						// dir is resolved under the external storage root, and mkdir creates only
						// its last level; the part file and the finished file go under the app's
						// external files directory instead.
						File directory = resolveInside(root, dir);
						
						if (!directory.exists())
							directory.mkdir();
						
						File fPart = resolveInside(currentContext.getExternalFilesDir(null), part);

						long downloaded = 0;

						// An existing part file's length is the resume offset, so a cancelled or
						// interrupted download goes on from where its bytes end.
						if (fPart.exists()) {
							downloaded = fPart.length();

						} else {
							fPart.createNewFile();
						}

						URL url = new URL(source);
						HttpURLConnection connection = (HttpURLConnection) url
								.openConnection();
						
						if (downloaded > 0) {
							// resume a partial download
							connection.disconnect();
							connection = (HttpURLConnection) url.openConnection();
							// With 1000 bytes already in the part file, the request asks for
							// "bytes=1000-", which is everything from offset 1000 to the end.
							connection.addRequestProperty("Range", "bytes=" + (downloaded) + "-");
							connection.connect();
							// A server that ignores the range sends the whole file, which then
							// replaces the part file from its start.
							if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
								downloaded = 0;
							
						} else {							
							connection.connect();
						}
						
						// This is the length of the bytes still to come, or -1 when the server
						// gives none; -1 is below any free space, so the space check then passes.
						long srcLength = connection.getContentLength();
						// getAvailableSpace returns 0 when storage is not mounted, so any positive
						// length then fails with "nospace".
						if (getAvailableSpace(root.getAbsolutePath()) < srcLength) {
							
							progressResult = new PluginResult(
									PluginResult.Status.ERROR, "nospace");
									downloadCallback.sendPluginResult(progressResult);
							
									return;
						}

						// Example: a 206 answer of 500 bytes after 1000 already held gives 1500,
						// the full size used for progress.
						srcLength += downloaded;
						//this will be useful to display download percentage
						//might be -1: server did not report the length
						
						BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
						// Reads take at most 32 KiB at a time.
						int bufferSize = 32768;
						byte data[] = new byte[bufferSize];
						long total = downloaded;
						int count = 0;					
						
						RandomAccessFile fOut = new RandomAccessFile(fPart, "rw");
						// Writing starts at the resume offset, which is 0 after a full answer, so
						// new bytes overwrite the file from its start.
						fOut.seek(downloaded);
						
						long tStart = System.currentTimeMillis();
						long tNow;
						
						double progress = 0;

						boolean readNext = true;
						cancelFlag = 0;

						// The loop stops at end of stream or once cancelDownload has set the flag,
						// checked before each read.
						while (readNext && (cancelFlag == 0)) {						
							count = input.read(data, 0, bufferSize);

							if (count > 0){
								
								fOut.write(data, 0, count);
						        total += count;
							}
							
							tNow = System.currentTimeMillis();

							// Progress goes out at most once per second, and only after a read
							// that returned bytes.
							if (((tNow - tStart) > 1000) && (count > 0)) {								

								tStart = tNow;
								// Example: 1500 of 3000 bytes gives 0.5; the value is a fraction,
								// not a percentage.
								progress = (total * 1.0) / srcLength;

								progressResult = new PluginResult(
										PluginResult.Status.OK, new JSONObject(
												"{message:\"progress\", progress:"
														+ progress + "}"));
								progressResult.setKeepCallback(true);
								downloadCallback.sendPluginResult(progressResult);
								
							}
								
							// read returns -1 at end of stream, which ends the loop.
							if (count <= 0) {
								readNext = false;									
							}
							
						}
						
						// Only a finished download is renamed; after a cancel the part file stays,
						// so a later startDownload with the same part name resumes from it.
						if (cancelFlag == 0){
							File destFile = resolveInside(currentContext.getExternalFilesDir(null), dest);
							
							if (destFile.exists())
								destFile.delete();
							
							// A failed rename goes to the catch block, which reports "error"
							// instead of "complete".
							if (!fPart.renameTo(destFile))
								throw new IOException("could not rename " + fPart + " to " + destFile);
						}
						
						fOut.close();
						
						input.close();

						// The final "complete" or "cancel" message does not keep the callback, so
						// it is the last one JavaScript receives for this download.
						if (cancelFlag == 0){

							progressResult = new PluginResult(
									PluginResult.Status.OK, new JSONObject(
											"{message:\"complete\"}"));
							downloadCallback.sendPluginResult(progressResult);
							
						} else {
							
							progressResult = new PluginResult(
									PluginResult.Status.OK, new JSONObject(
											"{message:\"cancel\"}"));
							downloadCallback.sendPluginResult(progressResult);
						}
						
					} catch (Exception e) {
												
						// Every failure in the task, whether from the network, the file system or
						// JSON, reaches JavaScript as the same "error" string.
						e.printStackTrace();

						progressResult = new PluginResult(
								PluginResult.Status.ERROR, "error");
						downloadCallback.sendPluginResult(progressResult);
					}

				}
			});

			
		} else if (action.equalsIgnoreCase("cancelDownload")){
			
			// The flag is set whether or not a download is running, and "succeeded" is sent at
			// once; the running task sends "cancel" after its current read returns.
			cancelFlag = -1;

			pluginResult = new PluginResult(PluginResult.Status.OK, "succeeded");
			callbackContext.sendPluginResult(pluginResult);
			
		}

		return true;

	}

}
