/*
 * Tests VideoPlayerView, opened from the intent that a playVideo or playLive call starts. The
 * tests check the recorded stream, when the loader hides, resuming from the saved position, and
 * closing at the end of the stream or at a live end time. Live mode hides the seek and skip
 * controls. Some tests keep the ActivityController so they can pause and resume the activity.
 */
package com.syteDex.gff.Lindenstrasse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewTest {

	/**
	 * Never fetched: the shadowed view only records it, and Host.preparedPlayer uses it as the key
	 * for a 60 s media entry.
	 */
	private static final String STREAM = "http://127.0.0.1:8080/folge.mp4";

	@Test
	public void playVideoOpensThePlayerWithTheStream() {
		Host host = new Host();
		assertTrue(host.exec("VideoPlayer", "playVideo", "[\"" + STREAM + "\"]").endsWith("S01 VideoPlayer1 s"));
		VideoPlayerView player = host.startPlayer();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView1));
		assertEquals(STREAM, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void loaderHidesWhenPlaybackMovesAndThePlayerClosesAtTheEnd() throws Exception {
		Host host = new Host();
		host.exec("VideoPlayer", "playVideo", "[\"" + STREAM + "\"]");
		VideoPlayerView player = host.startPlayer();
		View loader = player.findViewById(R.id.progressBar1);
		VideoView video = player.findViewById(R.id.videoView1);
		// With no position change the loader stays visible, so within returns false after 1 s.
		assertFalse(Host.within(1000, () -> loader.getVisibility() != View.VISIBLE));
		// Moving the position to 1500 must hide the loader within 5 s.
		video.seekTo(1500);
		assertTrue(Host.within(5000, () -> loader.getVisibility() == View.GONE));
		assertFalse(player.isFinishing());
		shadowOf(video).getOnCompletionListener().onCompletion(Host.preparedPlayer(STREAM));
		// Idling runs whatever the completion handler posted to the main looper before finishing
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isFinishing());
	}

	@Test
	public void afterPauseTheStreamPlaysAgainFromTheLastPosition() throws Exception {
		Host host = new Host();
		host.exec("VideoPlayer", "playVideo", "[\"" + STREAM + "\"]");
		// Builds the activity here rather than through Host.startPlayer, so the controller can
		// drive pause and resume.
		ActivityController<VideoPlayerView> controller = Robolectric.buildActivity(VideoPlayerView.class,
				shadowOf(host.app).getNextStartedActivity()).setup();
		VideoView video = controller.get().findViewById(R.id.videoView1);
		video.seekTo(4200);
		controller.pause();
		assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
		controller.resume();
		// Resume sets the same stream again and restarts it.
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertEquals(STREAM, shadowOf(video).getVideoURIString());
		MediaPlayer mp = Host.preparedPlayer(STREAM);
		shadowOf(video).getOnPreparedListener().onPrepared(mp);
		shadowOf(Looper.getMainLooper()).idle();
		// On prepare, the player seeks to the 4200 ms saved at pause, which lies within the 60 s
		// stream.
		assertEquals(4200, mp.getCurrentPosition());
	}

	@Test
	public void withoutExtrasThePlayerClosesAtOnce() {
		// Without intent extras the player finishes during setup.
		assertTrue(Robolectric.buildActivity(VideoPlayerView.class).setup().get().isFinishing());
	}

	@Test
	public void liveStreamHidesSeekingAndClosesAtItsEndTime() throws Exception {
		Host host = new Host();
		// The end time is in epoch milliseconds, 1 s ahead, and is passed as playLive's second
		// argument.
		long end = System.currentTimeMillis() + 1000;
		assertTrue(host.exec("VideoPlayer", "playLive", "[\"" + STREAM + "\"," + end + "]").endsWith("S01 VideoPlayer1 s"));
		VideoPlayerView player = host.startPlayer();
		shadowOf(player.vv).getOnPreparedListener().onPrepared(Host.preparedPlayer(STREAM));
		// The child at index 1 of the controller's first child is hidden in live mode.
		assertEquals(View.GONE, ((ViewGroup) player.mc.getChildAt(0)).getChildAt(1).getVisibility());
		assertFalse(player.isFinishing());
		// Polls up to 5 s for the player to close after its 1 s end time.
		assertTrue(Host.within(5000, player::isFinishing));
	}

	@Test
	public void liveStreamKeepsSeekingAndSkippingHiddenAfterPauseAndResume() throws Exception {
		Host host = new Host();
		// The 60 s end time keeps the player open for the whole test.
		host.exec("VideoPlayer", "playLive", "[\"" + STREAM + "\"," + (System.currentTimeMillis() + 60_000) + "]");
		ActivityController<VideoPlayerView> controller = Robolectric.buildActivity(VideoPlayerView.class,
				shadowOf(host.app).getNextStartedActivity()).setup();
		VideoView video = controller.get().findViewById(R.id.videoView1);
		controller.pause().resume();
		shadowOf(video).getOnPreparedListener().onPrepared(Host.preparedPlayer(STREAM));
		// Read by reflection because VideoView has no getter for its attached MediaController.
		MediaController mc = ReflectionHelpers.getField(video, "mMediaController");
		assertEquals(View.GONE, ((ViewGroup) mc.getChildAt(0)).getChildAt(1).getVisibility());
		// The system "ffwd" button stays hidden after pause and resume.
		assertEquals(View.GONE, mc.findViewById(Resources.getSystem().getIdentifier("ffwd", "id", "android")).getVisibility());
		controller.destroy();
	}

	@Test
	public void liveWithoutEndTimeIsAnInvalidAction() {
		Host host = new Host();
		// Without an end time the call fails with F07, and no player is started.
		assertTrue(host.exec("VideoPlayer", "playLive", "[\"" + STREAM + "\"]").endsWith("F07 VideoPlayer1 sInvalid action"));
		assertNull(host.startPlayer());
	}

	@Test
	public void unknownActionIsAnError() {
		assertTrue(new Host().exec("VideoPlayer", "stop", "[]").endsWith("F09 VideoPlayer1 sunknown plugin action: stop"));
	}
}
