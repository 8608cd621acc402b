/*
 * Launches CordovaApp through its launch intent, checks the loaded start page, and sends one call
 * to each of the four plugin services. Their callback ids share one counter, so they are numbered
 * 1 to 4 across services.
 */
package com.syteDex.gff.Lindenstrasse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaAppTest {

	@Test
	public void launchLoadsThePageAndEachPluginAnswers() throws Exception {
		Host.mountStorage(1000);
		Host host = new Host();
		assertEquals("file:///android_asset/www/index.html", host.launchedUrl());

		assertTrue(host.exec("ImageConverter", "ping", "[]").endsWith("S01 ImageConverter1 sPONG! demo image plugin ready."));
		// An unknown AppUtil action fails and names the action.
		assertTrue(host.exec("AppUtil", "nothing", "[]").endsWith("F09 AppUtil2 sunknown action: nothing"));
		assertTrue(host.exec("Downloader", "checkStorage", "[]").endsWith("S01 Downloader3 ssuccess"));
		assertTrue(host.exec("VideoPlayer", "isInstalled", "[]").endsWith("S01 VideoPlayer4 s"));
	}
}
