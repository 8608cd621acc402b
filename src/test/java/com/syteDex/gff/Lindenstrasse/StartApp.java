package com.syteDex.gff.Lindenstrasse;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The example: Android launches CordovaApp on a device with external storage mounted, and the
 * launch page's cordova.js sends each call of a calls file (-Dcalls=FILE, one call a line:
 * SERVICE ACTION [JSON array of arguments]) and prints each message as the page receives it.
 * A player that a call opens is started as Android does, with the device's media player played
 * here. Run: mvn -q test -Dtest=StartApp [-Dcalls=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private final Set<String> openCallbacks = new HashSet<>();

	@Test
	public void run() throws Exception {
		// Plenty of free space, so no download is refused for it.
		Host.mountStorage(262144);
		Host host = new Host();
		System.out.println("page loaded: " + host.launchedUrl());
		String calls = System.getProperty("calls", "src/test/java/com/syteDex/gff/Lindenstrasse/calls.txt");
		for (String line : Files.readAllLines(Paths.get(calls))) {
			// At most three parts, so a JSON argument array with spaces stays whole.
			String[] call = line.trim().split("\\s+", 3);
			// After trim a blank line splits into one empty part.
			if (call[0].isEmpty() || call[0].startsWith("#"))
				continue;
			System.out.println("> " + line.trim());
			print(host.exec(call[0], call[1], call.length > 2 ? call[2] : "[]"));
			// Prints what arrives within half a second of each call.
			for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; Thread.sleep(50))
				print(host.poll());
			VideoPlayerView player = host.startPlayer();
			if (player != null)
				play(player);
		}
		// Waits up to two minutes until every callback kept open has ended.
		for (long end = System.currentTimeMillis() + 120_000; !openCallbacks.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(50))
			print(host.poll());
	}

	/** Prints each message of the bridge's encoding (length, space, message) on a line of its own. */
	private void print(String messages) {
		// Messages come as LENGTH SPACE MESSAGE, run together: "10 S01 A1 sok" gives "S01 A1 sok"
		// and moves at from 0 to 13. The loop ends when no space is left.
		for (int at = 0; messages.indexOf(' ', at) > 0;) {
			int space = messages.indexOf(' ', at);
			at = space + 1 + Integer.parseInt(messages.substring(at, space));
			String message = messages.substring(space + 1, at);
			String callbackId = message.split(" ")[1];
			// The second character is the keep-callback flag; S11 stays open, S01 or F09 ends it.
			if (message.charAt(1) == '1')
				openCallbacks.add(callbackId);
			else
				openCallbacks.remove(callbackId);
			System.out.println("  " + message);
		}
	}

	private static void play(VideoPlayerView player) throws Exception {
		VideoView video = player.findViewById(R.id.videoView1);
		View loader = player.findViewById(R.id.progressBar1);
		String stream = shadowOf(video).getVideoURIString();
		System.out.println("  player opened: stream " + stream + ", loader " + shown(loader));
		// Prepares the view as the device's player would when the stream is ready.
		shadowOf(video).getOnPreparedListener().onPrepared(Host.preparedPlayer(stream));
		// Moving playback is what hides the loader.
		video.seekTo(1000);
		Host.within(5000, () -> loader.getVisibility() != View.VISIBLE);
		System.out.println("  playback moved: loader " + shown(loader));
		if (player.tow != null) {
			// Waits until tow's timeout, at most 5 s from now, plus 2.5 s for the player to close
			// itself.
			Host.within(Math.min(player.tow.timeout - System.currentTimeMillis(), 5000) + 2500, player::isFinishing);
		} else {
			// With no tow, the end of the stream is simulated.
			shadowOf(video).getOnCompletionListener().onCompletion(Host.preparedPlayer(stream));
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("  end of stream");
		}
		System.out.println("  player " + (player.isFinishing() ? "closed" : "still open"));
	}

	private static String shown(View view) {
		return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}
}
