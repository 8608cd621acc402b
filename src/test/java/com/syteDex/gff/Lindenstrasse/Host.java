package com.syteDex.gff.Lindenstrasse;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * What is not the app's own: Android launching CordovaApp as the launcher does, the device's
 * state, and the launch page's cordova.js talking to the native side through the prompt bridge.
 */
public class Host {

	public final CordovaApp app;
	private final WebView webView;
	private final String secret;
	private int nextCallbackId = 1;

	/** The device: external storage mounted, with free space on it. */
	public static void mountStorage(int freeBlocks) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Total, free and available blocks are all set to freeBlocks.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), freeBlocks, freeBlocks, freeBlocks);
	}

	public Host() {
		Context context = RuntimeEnvironment.getApplication();
		// The launcher's intent, so the activity starts as it does on a device.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		app = Robolectric.buildActivity(CordovaApp.class, launch).setup().get();
		webView = app.findViewById(100);
		// The bridge answers gap_init with the secret that every later gap and gap_poll prompt
		// must carry.
		secret = prompt("", "gap_init:0");
	}

	public String launchedUrl() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	private String prompt(String message, String defaultValue) {
		// The result's handler is not needed; getStringResult reads what onJsPrompt confirmed.
		JsPromptResult result = new JsPromptResult(r -> {});
		shadowOf(webView).getWebChromeClient().onJsPrompt(webView, launchedUrl(), message, defaultValue, result);
		return result.getStringResult();
	}

	/** cordova.exec(service, action, args): returns the messages that the page receives at once. */
	public String exec(String service, String action, String argsJson) {
		// One counter for all services: the third exec of any service ends in 3.
		String callbackId = service + nextCallbackId++;
		// The secret is sent as a number, so it must parse as an int.
		String call = new JSONArray().put(Integer.parseInt(secret)).put(service).put(action).put(callbackId).toString();
		// The arguments travel as the prompt's message; the answer is the encoded messages ready
		// at once.
		return prompt(argsJson, "gap:" + call);
	}

	/** The messages that have arrived since the last call or poll. */
	public String poll() {
		// Idles first, so results posted to the main looper are queued before the poll.
		shadowOf(Looper.getMainLooper()).idle();
		String messages = prompt("", "gap_poll:" + secret);
		// Nothing queued gives null.
		return messages == null ? "" : messages;
	}

	/** Polls until the messages hold the text, or the time is out; returns all that arrived. */
	public String pollUntil(String text, long millis) throws InterruptedException {
		StringBuilder received = new StringBuilder();
		long end = System.currentTimeMillis() + millis;
		while (received.indexOf(text) < 0 && System.currentTimeMillis() < end) {
			received.append(poll());
			// Gives the plugin's background threads time between polls.
			Thread.sleep(20);
		}
		return received.toString();
	}

	/** Runs the main looper until the condition holds or the time is out. */
	public static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checks once more, so a condition that turned true at the deadline still counts.
		return condition.getAsBoolean();
	}

	/** The activity that the app asked Android to start last, started as Android does. */
	public VideoPlayerView startPlayer() {
		// Taking the intent consumes it; a second call gives the next one or null.
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : Robolectric.buildActivity(VideoPlayerView.class, intent).setup().get();
	}

	/** The device's media player, prepared with a stream of a minute. */
	public static MediaPlayer preparedPlayer(String stream) throws IOException {
		// Registered before setDataSource, which looks the source up: 60_000 ms long, no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(60_000, 0));
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(stream);
		mp.prepare();
		return mp;
	}
}
