/*
 * Cordova plugin that starts the native VideoPlayerView activity for a stream string passed from
 * the web layer. playVideo puts args[0] in the stream extra; playLive also puts args[1] in the
 * timelimit extra. After starting the activity, each known action reports success with an empty
 * string; isInstalled reports success without doing anything else.
 */
package com.syteDex.videoplayer;

import android.content.Intent;
import android.os.Bundle;

import com.syteDex.gff.Lindenstrasse.VideoPlayerView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class VideoPlayer extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) 
	{		
		boolean retVal = true;
		try
		{		
			String callbackResult = "";
			
			if (action.equals("playVideo")) 
			{
				Intent myIntent = new Intent(cordova.getActivity().getBaseContext(), VideoPlayerView.class);
				Bundle b = new Bundle();
				b.putString("stream", args.getString(0));			
				myIntent.putExtras(b);
				cordova.getActivity().startActivity(myIntent);					
				
			}
			else if (action.equals("isInstalled")) 
			{			
				// no check is done; success is reported
			} 
			else if (action.equals("playLive")) {
				
				Intent myIntent = new Intent(cordova.getActivity().getBaseContext(), VideoPlayerView.class);
				Bundle b = new Bundle();
				b.putString("stream", args.getString(0));
				b.putString("timelimit", args.getString(1));
				myIntent.putExtras(b);
				cordova.getActivity().startActivity(myIntent);					
							
			
			}
			else 
			{
				// The early return skips the success callback but still returns true, so Cordova
				// treats the action as handled.
				callbackContext.error("unknown plugin action: "+action);
				return retVal;
			}
			
			callbackContext.success(callbackResult);
		} 
		catch(JSONException ex) 
		{
			// Missing arguments end here; no callback is sent, and false tells Cordova the action
			// failed.
			retVal = false;
		}
		
		return retVal;
	}
}
