/*
 * Plays the video named by the intent extra "stream" in a VideoView with a media controller whose
 * seek bar is removed. An extra "timelimit" switches to live mode: a controller without fast
 * forward and rewind, and a TimeoutWatch thread that finishes the activity once wall-clock time
 * passes that value. A DurationWatch thread polls the playback position and, once it changes,
 * posts to UIHandler, which hides the loading spinner on the main thread. Finishing playback posts
 * to ExitHandler, which closes the player. onPause saves the position and stops playback, and
 * onResume sets the source again and seeks back to that position.
 */
package com.syteDex.gff.Lindenstrasse;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.VideoView;

public class VideoPlayerView extends Activity {

	VideoView vv = null;
	ProgressBar loader = null;
	MediaController mc = null;
	
	String source = "";
	boolean isLiveStream = false;	
	public int lastPosition = 0;	
	public Point vidSize = new Point();
	public Point scrSize = new Point();
	boolean wasPaused = false;
	
    /**
     * Created along with the activity, so both handlers run their messages on the thread that
     * constructed it; this lets the watcher threads and the completion listener change views and
     * finish the activity through them.
     */
    UIHandler uiHandler = new UIHandler();
    ExitHandler exitHandler = new ExitHandler();
    
	TimeoutWatch tow = null;
    DurationWatch dw = null;

	private MediaPlayer mMediaPlayer;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        wasPaused = false;
        setContentView(R.layout.videoplayer);
                
        Intent intent = getIntent();        
        Bundle b = intent.getExtras();
        
        // Without extras there is nothing to play, so the activity finishes at once.
        if (b == null) {
        	closePlayer();
        	return;
        }
        
        String stream = null;
        String timelimit = null;
        
        // Keys match without regard to case; if two keys differ only in case, the later one in
        // iteration wins.
        for (String key : b.keySet()){
        	if (key.equalsIgnoreCase("stream")){
        		stream = b.getString(key);
        	}
        	
        	// if timelimit is specified, we watch live stream
        	if (key.equalsIgnoreCase("timelimit")){
        		timelimit = b.getString(key);
        	}
        }

        if (stream != null){
        
	        source = stream;
	
			loader = findViewById(R.id.progressBar1);
			loader.bringToFront();
	
			vv = findViewById(R.id.videoView1);
			
			// The two-argument constructor with false hides the fast-forward and rewind buttons
			// for live streams.
			if (timelimit == null)
				mc = new MediaController(this);
			else
				mc = new MediaController(this, false);
		
			mc.setAnchorView(vv);
			mc.setMediaPlayer(vv);

			vv.setMediaController(mc);
			
			if (timelimit != null){
				// Once the live stream is prepared, the second child of the controller's first row
				// is hidden.
				vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				    @Override
				    public void onPrepared(MediaPlayer mp) {
				    	((LinearLayout) mc.getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
				    }
				});
				
			} else {
				vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				    @Override
				    public void onPrepared(MediaPlayer mp) {
				    }
				});				
			}
			
			vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					
			        mp.stop();
			        // The exit goes through exitHandler rather than calling finish here directly.
			        Message msg = Message.obtain(exitHandler, 0);			        
			        exitHandler.sendMessage(msg);					
				}
			});			
			
			vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {

					System.err.println("video error - what: " + what + ", extra: " + extra);
					
					// Returning false leaves the error to VideoView's own handling after it has
					// been logged.
					return false;
				}
			});
			
			// The seek bar is looked up by the platform's internal id and set to GONE, which also
			// frees its space in the controller, so no position can be dragged.
			int seekBarId = getResources().getIdentifier("mediacontroller_progress", "id", "android");
			SeekBar seekbar = mc.findViewById(seekBarId);
			seekbar.setVisibility(View.INVISIBLE);
			seekbar.setVisibility(View.GONE);
			
			vv.setVideoURI(Uri.parse(stream));
			vv.start();
			
			if (timelimit != null){

				System.out.println("playing video in life mode");
				tow = new TimeoutWatch(); 
				// The value is compared with System.currentTimeMillis, so it is an absolute time
				// in milliseconds since the epoch; a value one minute ahead closes the player
				// within about two seconds after that minute.
				tow.setTimeout(Long.parseLong(timelimit));
				tow.vpv = this;
				tow.start();
			}
			
			dw = new DurationWatch();
			dw.vpv = this;
			dw.start();
        }

    }
    
    @Override
    public void onDestroy (){

    	if (tow != null)
    		try {

    			tow.exit();
    			// Waits up to twice the watcher's sleep, 4000 ms, for its thread to notice exit
    			// and stop.
    			tow.join(tow.sleeptime * 2);
    			
    		} catch (Exception e) {}

    	if (dw != null)
    		try {

    			dw.exit();
    			dw.join(5000);
    			
    		} catch (Exception e) {}

    	
    	super.onDestroy();
    }
    
    @Override
    public void onResume(){
    		
    	super.onResume();
    	
    	// Skipped on the first resume after onCreate; only after onPause has stopped playback must
    	// the source be set again.
    	if (wasPaused)
	    	if (vv != null){
	    	
				// A live stream (one with a time limit) gets, as in onCreate, a controller without
				// fast forward and rewind, and its seek row is hidden once prepared.
				MediaController mc = new MediaController(this, tow == null);
				mc.setAnchorView(vv);
				vv.setMediaController(mc);
				vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				    @Override
				    public void onPrepared(MediaPlayer mp) {
				    	// reset position of current media
				    	System.out.println("continue playback from position " + lastPosition); 
				    	// lastPosition is in milliseconds, as saved by onPause from
				    	// getCurrentPosition.
				    	mp.seekTo(lastPosition);
				    	if (tow != null)
				    		((LinearLayout) mc.getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
				    }
				});
				
				
				vv.setVideoURI(Uri.parse(source));				
				vv.start();
				
	    	}
    }

    @TargetApi(13)
	@Override
    public void onPause(){
    	
    	wasPaused = true;
    	
    	if (vv != null){
    		lastPosition = vv.getCurrentPosition();
    	}
    	System.out.println("app paused, current position: " + lastPosition);

    	Display disp = getWindowManager().getDefaultDisplay();
    	disp.getSize(vidSize);
            	    	
    	super.onPause();
    	
    	if (vv != null){    		    	
    		// stopPlayback releases the player, which is why onResume must set the URI again
    		// instead of just resuming.
    		vv.stopPlayback();
    	}
    	
    }
    
	@Override
    public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
    	
    }
	
	public void closePlayer(){
		finish();
	}
	
	/**
	 * Polls the position every 500 ms, and the first time it differs from the previous sample, it
	 * stops and asks uiHandler to hide the loader.
	 */
	class DurationWatch extends Thread {

		protected int sleeptime = 500;
		protected boolean running = true;
		public VideoPlayerView vpv = null;
		
		@Override
		public void run() {

			int startTime = 0;
			
			if (vv != null){				
				startTime = vv.getCurrentPosition();
						
			} else {
				running = false;
			}
			
			while (running) {

				try {

					Thread.sleep(sleeptime);
					
					if (vv != null){
						int nowTime = vv.getCurrentPosition();

						// playback has started, hide the loader
						if (nowTime != startTime){

							// Stopping here means the loader message is posted only once.
							running = false;

					        Message msg = Message.obtain(uiHandler, 0);			        
					        uiHandler.sendMessage(msg);
						}
						
						startTime = nowTime;

					} else {
						running = false;
					}
					
				} catch (Exception e) {

				}
			}

		}

		public void exit() {
			running = false;
		}
	}
    
	/**
	 * Checks every 2000 ms whether the deadline has passed and then calls finish on vpv; it keeps
	 * looping until exit is called from onDestroy.
	 */
	class TimeoutWatch extends Thread {

		protected int sleeptime = 2000;
		protected long timeout = 0;
		protected boolean running = true;
		public VideoPlayerView vpv = null;
		
		@Override
		public void run() {

			while (running) {

				long now = System.currentTimeMillis();

				if (running) {					
					if (timeout < now) {

						if (vpv != null)
							vpv.finish();
						
					}
					
					try {
						Thread.sleep(sleeptime);
						
					} catch (Exception e) {
					}
				}
			}
		}

		public void setTimeout(long _to) {
			synchronized (this) {
				timeout = _to;
			}
		}

		public void exit() {
			running = false;
		}
	}

	class UIHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			
			// Setting INVISIBLE and then GONE removes the spinner's space as well, and the video
			// is brought above it.
			loader.setVisibility(View.INVISIBLE);			    	
			loader.setVisibility(View.GONE);
			
			vv.bringToFront();
		}
	}

	class ExitHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			closePlayer();
		}
	}
	
}
