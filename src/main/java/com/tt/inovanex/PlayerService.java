/*
 * Plays the radio stream held in the static url through the PlayerManager singleton, keeps Android
 * audio focus for it, and turns player and recorder callbacks into app broadcasts via AppUtility.
 * Clients reach the running instance in two ways: by binding, where LocalBinder hands back this
 * object, or through the static playerService field that onStartCommand fills and
 * AudioPlayerBroadcastReceiver reads. setUrl must be called before the service starts, since
 * onStartCommand begins playback at once. onCreate starts TaskKillMonitorService and onDestroy
 * stops it, so the monitor runs alongside this service.
 */
package com.tt.inovanex;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.tt.inovanex.interfaces.MediaRecorderListener;
import com.tt.inovanex.interfaces.PlayerListener;
import com.tt.inovanex.utils.AppUtility;

public class PlayerService extends Service{
	
	final private String TAG = getClass().getSimpleName();
	public PlayerManager mPlayerManager;
	
	private AudioManager mAudioManager;
	/**
	 * Tracks what this service last asked the player to do, not what the player reports; the focus
	 * listener uses it to decide whether regained focus should resume playback.
	 */
	private State mState;
	
	enum State{
		Stopped,
		Playing,
		Paused
	}
	
	/**
	 * Static, so the stream address is shared by every instance and stays set across service
	 * restarts in the same process; the empty string means no stream is known yet.
	 */
	static String url = "";
	
	public String getUrl(){
		return url;		
	}
	
	public void setUrl(String stream_url){
		url = stream_url;
	}
	
	/**
	 * Maps the three package-prefixed actions to calls on the static playerService, so it only
	 * acts once onStartCommand has stored an instance; a stop action also ends the service itself.
	 */
	public static class AudioPlayerBroadcastReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	        final String action = intent.getAction();
	        if (playerService == null) return;

	        if (action.equals(PlayerService.getAction(".ACTION_PLAY"))) {
	        	playerService.startPlayer();
	        } else if (action.equals(PlayerService.getAction(".ACTION_PAUSE"))) {
	        	playerService.pausePlayer();
	        } else if (action.equals(PlayerService.getAction(".ACTION_STOP"))) {
	        	playerService.stopPlayer();
	        	playerService.stopSelf();    //Stop service
	        }
	    }
	}
	
	
	/**
	 * Prefixes the package name so actions are unique to this app, e.g. ".ACTION_PLAY" in package
	 * com.tt.inovanex becomes "com.tt.inovanex.ACTION_PLAY".
	 */
	public static String getAction(String action){
	    return InovanexApplication.getContext().getPackageName()+action;
	}
	
	/**
	 * All three kinds of loss pause, including the one that would allow ducking. On gain, playback
	 * resumes only from Paused, which covers a pause set by pausePlayer from any caller, not only
	 * one caused by focus loss; Stopped stays stopped.
	 */
	private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
	    @Override
	    public void onAudioFocusChange(final int focusChange) {
			if(focusChange == AudioManager.AUDIOFOCUS_LOSS){
				pausePlayer();
				Log.e(TAG, "focus_loss");
			}else if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT){
				pausePlayer();
				Log.e(TAG, "focus_loss_transient");
			}else if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK){
				Log.e(TAG, "focus_loss_transient_can_duck");
				pausePlayer();
			}else if(focusChange == AudioManager.AUDIOFOCUS_GAIN){
				Log.e(TAG, "focus_gain");
				if(mState == State.Paused){
					startPlayer();
				}
			}
	    }
	};

	
	@Override
	public void onCreate(){
		super.onCreate();

        //Monitor when the user closes the task
        startService(new Intent(getApplicationContext(), TaskKillMonitorService.class));
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startPlayer();
        // Set after startPlayer, so the receiver only ever sees an instance that has already tried
        // to play.
        playerService = this;
        // The system does not recreate this service after killing it unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }
    
    public class LocalBinder extends Binder {
    	public PlayerService getService() {
    		return PlayerService.this;
    	}
    }
    
    @Override
    public IBinder onBind(Intent intent) {
    	return mBinder;
    }
    
	@Override
    public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
    }
	
	private final IBinder mBinder = new LocalBinder();
	
	@Override
	public void onDestroy(){
		stopPlayer();
		playerService = null;
		 stopForeground(true);
         stopService(new Intent(getApplicationContext(), TaskKillMonitorService.class));
		super.onDestroy();
	}
	
	
	private static PlayerService playerService;
	private static int lastState;
	public void startPlayer(){
		// With no stream address nothing is played, and listeners are told the player stopped.
		if(url.equals("")){
			AppUtility.sendBroadCastMessages(getApplicationContext(),"onPlayerStop");
		}else{
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Focus is requested on every start; any later focus change reaches
			// mAudioFocusChangeListener.
			mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			
			mPlayerManager = PlayerManager.getInstance();
			
			mPlayerManager.startExoPlayer(getApplicationContext(), url, new PlayerListener() {
				
				@Override
				public void onStartPlaying() {
					AppUtility.sendBroadCastMessages(getApplicationContext(), "onStartPlaying");
					updateNotificationWhenPlayerPlaying();
				}
				
				@Override
				public void onPlayerPause() {
					AppUtility.sendBroadCastMessages(getApplicationContext(), "onPlayerPause");
					updateNotificationWhenPlayerPaused();
				}
				
				@Override
				public void onPlayerStop() {
					AppUtility.sendBroadCastMessages(getApplicationContext(), "onPlayerStop");
				}
				
				@Override
				public void onPlayerError() {
					Log.e("ExoPlayerTesting", "PlayerService -> onPlayerError");
					AppUtility.sendBroadCastMessages(getApplicationContext(), "onPlayerError");				
				}
			});
			
			// Set as soon as playback is requested, before onStartPlaying confirms it.
			mState = State.Playing;
		}
	}
	
	/**
	 * Does nothing until startPlayer has created mPlayerManager.
	 */
	public void pausePlayer(){
		if(mPlayerManager != null){
			mPlayerManager.pauseExoPlayer();
			mState = State.Paused;
		}
	}
	
    public void resumePlayerWhenNetConnectionAvailable(){
    	if(mPlayerManager != null){
    		mPlayerManager.resumeExoPlayerWhenNetConnectionAvailable(getApplicationContext());
    	}
    }
    
	public void stopPlayer(){
		// A null manager means playback was never started, so there is no focus to give up either.
		if(mPlayerManager != null){
			mPlayerManager.stopExoPlayer();
			// Releasing focus ends further focus callbacks, so a later gain cannot restart a
			// stopped player.
			mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
			mState = State.Stopped;
		}
	}
	
	/**
	 * False until startPlayer has created the manager.
	 */
	public boolean isPlayerPlaying(){
		return mPlayerManager != null && mPlayerManager.isExoPlayerPlaying();
	}
	
	/**
	 * Requires mPlayerManager from an earlier startPlayer; recording start, stop and error are
	 * forwarded as broadcasts just as player events are.
	 */
	public void startRecording(String filepath) {
		mPlayerManager.startMediaRecorder(filepath, new MediaRecorderListener() {
			
			@Override
			public void onRecordingStart() {
				AppUtility.sendBroadCastMessages(getApplicationContext(), "onStartRecording");
			}
			
			@Override
			public void onRecordingStop() {
				AppUtility.sendBroadCastMessages(getApplicationContext(), "onStopRecording");
			}

			@Override
			public void onRecordingError() {
				AppUtility.sendBroadCastMessages(getApplicationContext(), "onRecordingError");
			}
		});
	}
	
	public void stopRecording() {
		mPlayerManager.stopMediaRecorder();
	}
	
	public boolean isRecorderOn() {
		return mPlayerManager.isMediaRecorderOn();
	}

	private void updateNotificationWhenPlayerPlaying(){

	}
	
	private void updateNotificationWhenPlayerPaused(){

	}
}
