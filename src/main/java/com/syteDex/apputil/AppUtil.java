/*
 * Exposes one JavaScript action, terminateApp, which ends the whole app process from the UI
 * thread; any other action name is answered with an "unknown action" error.
 */
package com.syteDex.apputil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class AppUtil extends CordovaPlugin {

		@Override
		public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
									
				if (action.equals("terminateApp"))
						cordova.getActivity().runOnUiThread(new Runnable() {
								
							@Override
							public void run() {
									// terminate the whole process
									Runtime.getRuntime().runFinalization();
									System.exit(0);

								}
							});

	            else {
	            	    String msg = "unknown action: "+action;
	            	    callbackContext.error(msg);
	            	} 
				
				// Returns true for every action, so Cordova never reports an action as unhandled;
				// the result is carried by the callback or by the exit.
				return true;

		}
}
