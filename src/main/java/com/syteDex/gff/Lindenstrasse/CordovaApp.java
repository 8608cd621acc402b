/*
 * Is the app's main Cordova activity: it logs whether the app is debuggable, then loads the
 * configured start page.
 */
package com.syteDex.gff.Lindenstrasse;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class CordovaApp extends CordovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

	    ApplicationInfo appInfo = getContext().getApplicationContext().getApplicationInfo();

	    // Prints 2, the FLAG_DEBUGGABLE bit, for a debuggable build and 0 otherwise.
	    System.out.println("debuggable: " + (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));

		super.onCreate(savedInstanceState);

		// launchUrl is filled in while super.onCreate reads the Cordova config, so it must be
		// loaded afterwards.
		loadUrl(launchUrl);
	}

	@Override
	public void onDestroy() {

		System.out.println("onDestroy: destroying app");
		super.onDestroy();
	}
 
}
