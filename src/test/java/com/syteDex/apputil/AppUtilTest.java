/*
 * Checks that the AppUtil plugin's terminateApp action exits the process with status 0. A security
 * manager catches the exit request, so the JVM running the tests keeps going.
 */
package com.syteDex.apputil;

import static org.junit.Assert.assertEquals;

import com.syteDex.gff.Lindenstrasse.Host;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

	@Test
	public void terminateAppEndsTheProcess() {
		Host host = new Host();
		// Starts at -1, so the assertion fails if exit is never requested.
		int[] exitStatus = {-1};
		// Stops the exit short of this JVM and records its status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus[0] = status;
				throw new SecurityException("exit " + status);
			}
		});
		try {
			host.exec("AppUtil", "terminateApp", "[]");
			// Runs the main looper, so that work the action posted there also runs before the
			// manager is removed.
			host.poll();
		} finally {
			// Removing the manager in finally keeps it from blocking exits in later tests.
			System.setSecurityManager(null);
		}
		assertEquals(0, exitStatus[0]);
	}
}
