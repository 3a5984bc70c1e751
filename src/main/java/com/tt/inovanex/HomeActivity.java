/*
 * Runs the main radio screen. It binds to PlayerService for playback, listens for player-status,
 * connectivity and notification broadcasts, and mirrors each player state in its views and in a
 * media-control notification. Play requests come from the play button, the PLAY broadcast or
 * restored connectivity, and go through actionPlay and startRadioPlayer to the bound service. The
 * service's status broadcast is turned into onMyPlayer* calls, which update the views and forward
 * each state to the HomePresenter. Configuration, song text and cover URLs arrive through
 * onGetConfigReady, showArtist/showSong and onImageUrlFound. Covers are loaded with Glide, blurred
 * into the backdrop and sampled with Palette to recolour the bars, while recording, favourites, a
 * music-stream volume bar and a drawer of links sit beside the player.
 */
package com.tt.inovanex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.tt.inovanex.data.Config;
import com.tt.inovanex.data.Song;
import com.tt.inovanex.favourite.Favourite;
import com.tt.inovanex.favourite.FavouriteList;
import com.tt.inovanex.image_process.BlurBuilder;
import com.tt.inovanex.interfaces.PlayerStatusListeners;
import com.tt.inovanex.message.MessageActivity;
import com.tt.inovanex.programation.DaysTabActivity;
import com.tt.inovanex.social.MyWebView;
import com.tt.inovanex.utils.AudioRecorder;
import com.tt.inovanex.utils.NetworkUtils;
import com.tt.inovanex.utils.NotificationUtils;

import eu.gsottbauer.equalizerview.EqualizerView;

import java.io.File;

/**
 * Activity that owns the player UI, the service binding, the three broadcast receivers and the
 * control notification; it is also the navigation, recorder and player-status listener for the
 * views and helpers it creates.
 */
@SuppressLint("SetTextI18n")
public class HomeActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener, AudioRecorder.RecorderListener, PlayerStatusListeners {

  /**
   * Action strings handed to NotificationUtils.showControlsNotification for the notification's
   * play/pause and close buttons.
   */
  public static String NOTIFICATION_INTENT_PLAY_PAUSE =
      "inovanex.pushradio.notification.media.INTENT_PLAYPAUSE";
  public static String NOTIFICATION_INTENT_CLOSE =
      "inovanex.pushradio.notification.media.INTENT_CLOSE";
  private String TAG = getClass().getSimpleName();
  private String coverUrl;
  private TextView tv_artist, tv_song, tv_radio_name;
  private ImageView btn_play;
  private EqualizerView equalizer;
  private CircularProgressView pb;
  private BroadcastReceiver myPlayerBroadCastReceiver;
  /**
   * Set only by mConnection: non-null between onServiceConnected and onServiceDisconnected,
   * together with mBound being true.
   */
  private PlayerService mService;
  private boolean mBound;
  /**
   * True for 3000 ms after a first back press; a second press inside that window finishes the
   * activity.
   */
  boolean doubleBackToExitPressedOnce = false;
  /**
   * Set to true only in onMyPlayerStartPlaying and cleared by the loading, pause and stop
   * handlers; it decides the notification's play/pause state and whether cover loads refresh the
   * notification.
   */
  private boolean isPlaying = false;
  private String song = "", artist = "";
  /**
   * Large notification image; buildNotification fills it with the bundled small image the first
   * time it finds it null and reuses it afterwards.
   */
  private Bitmap artImage;
  private BroadcastReceiver mInternetConnectivityChangeReceiver;
  private ImageView image_cover,image_cover_main;
	private LinearLayout container_volume,container_actions;
	private SharedPreferences sharedPref;
	private ImageView actionAddFavourite;
	private AudioRecorder audioRecorder;
	private NavigationView navigationView;
	private AudioManager audioManager;
	private SeekBar volumeSeekbar;
	private Config config;
	HomePresenter presenter;
	/**
	 * Local receiver for the PLAY and CLOSE actions: PLAY toggles playback through actionPlay,
	 * CLOSE finishes the activity, which also cancels the notification.
	 */
	private BroadcastReceiver notifReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("NotifReceiver", intent.getAction());
			if (intent.getAction().equals("PLAY")) {
				actionPlay();
			}
			if (intent.getAction().equals("CLOSE")) {
				finish();
			}
		}
	};
  /**
   * True only while the cover shown came from a downloaded URL; glideResourceReady reads it to
   * pick the notification image.
   */
  private boolean foundImage = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
		// Subscribes this install to the messaging topic named by the radio_id string resource.
		FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.radio_id));
		// Get token
		String token = null;
		// The token is only logged; any exception here is printed and startup continues with a
		// null token.
		try {
			token = FirebaseInstanceId.getInstance().getToken();
			Log.e("Firbase id login", "Refreshed token: " + token);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Both receivers must be built before the registration calls below, because those calls
		// pass these fields.
		initializePlayerBroadcastReceiver();
    netConnectionAvailabilityBroadCastReceiver();
    Intent i = new Intent(this, PlayerService.class);
    // BIND_AUTO_CREATE creates the service if needed; once it connects, mConnection stores it and
    // shows the loading state.
    bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    LocalBroadcastManager.getInstance(this).registerReceiver(myPlayerBroadCastReceiver,
        new IntentFilter("my_broad_cast_receiver"));

    // CONNECTIVITY_ACTION is sticky, so the receiver gets the current state right away; its
    // isInitialStickyBroadcast branch handles that first delivery.
    registerReceiver(mInternetConnectivityChangeReceiver,
        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	    sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	    audioRecorder = new AudioRecorder(this, this, findViewById(R.id.action_record));
	    // The same receiver is registered for two filters, one per action, and a single unregister
	    // in onDestroy removes both.
	    LocalBroadcastManager.getInstance(this).registerReceiver(notifReceiver, new IntentFilter("PLAY"));
	    LocalBroadcastManager.getInstance(this).registerReceiver(notifReceiver, new IntentFilter("CLOSE"));

	    initViews();
	    // A null URL short-circuits before updateImage, so the bundled background is loaded
	    // without reading config, which is still null until onGetConfigReady runs.
	    onImageUrlFound(null);
	    configureVolumeBar();
	    checkDozeMode();

	    // Created after initViews because the methods this activity exposes to it (showSong,
	    // showArtist, onGetConfigReady and the error views) write to views set up there.
	    presenter = new HomePresenter(this);
	    presenter.start();
  }

	@SuppressLint("RestrictedApi")
	private void initViews() {
		findViewById(R.id.clearCacheButton).setVisibility(View.GONE);
	  findViewById(R.id.clearCacheButton).setOnClickListener(view -> {
		  new Thread(() -> Glide.get(HomeActivity.this).clearMemory()).start();
	  });
		// The flag comes from a string resource and only the exact text "true" enables the drawer
		// banner.
		boolean showImage = getResources().getString(R.string.muestraImagen).equals("true");
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle("");
		pb = findViewById(R.id.pb);
		equalizer = findViewById(R.id.equalizer);
		// Hidden and stopped until onMyPlayerStartPlaying shows and animates it.
		equalizer.setVisibility(View.GONE);
		equalizer.stopBars();

		image_cover = findViewById(R.id.cover);
		image_cover_main = findViewById(R.id.cover_main);

		container_volume = findViewById(R.id.container_volume);
		container_actions = findViewById(R.id.container_actions);
		tv_artist = findViewById(R.id.tv_artist);
		tv_song = findViewById(R.id.tv_song);
		btn_play = findViewById(R.id.btn_play);
		// Stays hidden until the loading, playing or error state shows it.
		btn_play.setVisibility(View.GONE);
		btn_play.setOnClickListener(view -> {
			actionPlay();
		});



		actionAddFavourite = findViewById(R.id.actionAddFavourite);
		// Shown only while playing; pause and stop hide it again.
		actionAddFavourite.setVisibility(View.GONE);
		actionAddFavourite.setOnClickListener(view -> {
			onAddFavourite();
		});
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
						drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();
		navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		findViewById(R.id.actionSendMessage).setOnClickListener(view -> {
			startActivity(new Intent(HomeActivity.this, MessageActivity.class));
		});
		// The tag is the recorder state read by actionRecord: 0 means idle and 1 means recording.
		findViewById(R.id.action_record).setTag(0);
		// Alpha 180 of 255 leaves the background about 70% opaque; the same value is reused for
		// every semi-transparent bar.
		findViewById(R.id.action_record).getBackground().setAlpha(180);
	    findViewById(R.id.action_record).setOnClickListener(view-> {
		    actionRecord((TextView) view);
	    });
		// The spinner stays until a start, pause, stop or error handler hides it.
		pb.setVisibility(View.VISIBLE);
		View headerView = navigationView.getHeaderView(0);


		if ( ! showImage ) {
			headerView.findViewById(R.id.iv_image_banner).setVisibility(View.GONE);
		} else {
			headerView.findViewById(R.id.iv_image_banner).setVisibility(View.VISIBLE);
		}
		// This second equalizer animates from the start; the state handlers only toggle its
		// visibility.
		EqualizerView eq = findViewById(R.id.equalizer2);
		eq.animateBars();
		tv_radio_name = findViewById(R.id.tv_radio_name);
		// Makes the tilt view blink from 10% to full opacity once per second, forever; fillAfter
		// keeps the last frame between repeats.
		AlphaAnimation anim = new AlphaAnimation(0.1f, 1.0f);
		anim.setDuration(1000); //You can manage the blinking time with this parameter
		anim.setStartOffset(50);
		anim.setFillAfter(true);
		anim.setRepeatCount(Animation.INFINITE);
		findViewById(R.id.tilt).startAnimation(anim);
	}

  @Override protected void onStart() {
    super.onStart();
  }

  @Override protected void onStop() {
    super.onStop();
  }

  /**
   * Teardown order: the presenter stops first, then the player is stopped (stopRadioPlayer also
   * calls finish), the service is unbound only if still bound, and the receivers registered in
   * onCreate are removed before super.onDestroy.
   */
  @Override protected void onDestroy() {
	  presenter.stop();
    stopRadioPlayer();
    if (mBound) {
      unbindService(mConnection);
      mBound = false;
    }
	  LocalBroadcastManager.getInstance(this).unregisterReceiver(notifReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(myPlayerBroadCastReceiver);
    unregisterReceiver(mInternetConnectivityChangeReceiver);
    cancelNotification();
    super.onDestroy();
    // Hands the destroyed instance to the application's leak watcher, after super.onDestroy.
    InovanexApplication.getInstance().getRefWatcher().watch(this);
  }

  /**
   * Every exit path (close menu item, double back press, CLOSE broadcast, stopRadioPlayer) passes
   * through here, so the control notification is always removed on closing.
   */
  @Override public void finish() {
    cancelNotification();
    super.finish();
  }

  @Override protected void onPause() {
    super.onPause();
  }

  @Override protected void onResume() {
    super.onResume();
    // Refreshes the heart icon, since favourites may have been changed in another screen while
    // this one was paused.
    currentSongIsFavourite();
  }

  /**
   * On API 23 and above, asks to exempt this package from battery optimisation unless it already
   * is. If no activity handles that request, an indefinite snackbar offers the general
   * optimisation settings list instead, and a toast reports when that screen cannot be opened
   * either.
   */
  @SuppressLint("BatteryLife")
  private void checkDozeMode() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // The exemption is checked and requested for this fixed package name.
      String packageName = "inovanex.pushradio";
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      if (pm.isIgnoringBatteryOptimizations(packageName)) {
        return;
      }
      Intent intent = new Intent();
      intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
      intent.setData(Uri.parse("package:" + packageName));
      try {
        startActivity(intent);
      } catch (ActivityNotFoundException e) {
                Snackbar snackbar = Snackbar
                        .make(findViewById(R.id.coordinatorLayout), "Para permitir funcionar en 2do plano a "+getString(R.string.app_name)+", desactiva la optimizaci\u00f3n de bater\u00eda para esta app.", Snackbar.LENGTH_INDEFINITE)
                        .setAction("ACEPTAR", (View view) -> {
                          Intent doze = new Intent();
                          doze.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                          try {
                            startActivity(doze);
                          } catch (ActivityNotFoundException er) {
                            Toast.makeText(HomeActivity.this, "Ha ocurrido un error", Toast.LENGTH_SHORT).show();
                          }
                        });
                // Changing message text color
	            View sbView = snackbar.getView();
	            sbView.setBackgroundColor(Color.parseColor("#DE0019"));
                TextView textView = sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.parseColor("#FFFFFF"));
				// Snackbar text defaults to two lines; four lets the longer message show in full.
				textView.setMaxLines(4);
                snackbar.show();

      }
    }
  }

  /**
   * Builds the receiver for the local "my_broad_cast_receiver" broadcast. It reads the STATUS
   * extra and dispatches to the matching player handler, but only while the service is bound.
   * Recording statuses and unrecognised values do nothing.
   */
  private void initializePlayerBroadcastReceiver() {
	  myPlayerBroadCastReceiver = new BroadcastReceiver() {
		  @Override public void onReceive(Context context, Intent intent) {

			  Log.d("ExoPlayerTesting", "MainActivity -> Broadcast Message  Received!");

			  if (mBound) {
				  String extraMessage = intent.getStringExtra("STATUS");
				  switch (extraMessage) {
					  case "onStartPlaying":
						  onMyPlayerStartPlaying();
						  break;
					  case "onPlayerPause":
						  onMyPlayerPause();
						  break;
					  case "onPlayerStop":
						  onMyPlayerStop();
						  break;
					  case "onPlayerError":
						  onMyPlayerError();
						  break;
					  case "onStartRecording":
						  break;
					  case "onStopRecording":
						  break;
					  case "onRecordingError":
						  break;
					  default:
						  break;
				  }
			  }
		  }
	  };
  }

  /**
   * Builds the connectivity receiver. On losing the network it pauses playback, shows the error
   * view and the loading state. On regaining it, it hides the error view and restarts playback,
   * except on the first sticky delivery at registration, where it only shows the loading state.
   */
  protected void netConnectionAvailabilityBroadCastReceiver() {
    mInternetConnectivityChangeReceiver = new BroadcastReceiver() {
      @SuppressLint("LongLogTag") @Override public void onReceive(Context context, Intent intent) {

        if (NetworkUtils.getConnectivityStatusInt(context) == NetworkUtils.TYPE_NOT_CONNECTED) {
          Log.d("NetConnectivityStatus", "Not Available");
          pauseRadioPlayer();
          findViewById(R.id.errorView).setVisibility(View.VISIBLE);
          onMyPlayerLoading();
          showErrorView(getString(R.string.no_connection),getString(R.string.reconectiong));
        } else {
          findViewById(R.id.errorView).setVisibility(View.GONE);
          // At registration the sticky broadcast is delivered right away; treating it as
          // loading-only keeps startup from starting playback before the user presses play.
          if (isInitialStickyBroadcast()) {
            onMyPlayerLoading();
          } else {
            Log.d("NetConnectivityStatus", "Available");
            // Both are called: resume lets the service react to the restored network, and start
            // sets the stream URL and starts the player when bound, or starts and binds the
            // service when not.
            resumeRadioPlayer();
            startRadioPlayer();
          }
        }
      }
    };
  }

  /**
   * Shared loading state, used when the service connects and when the network changes: playback is
   * treated as stopped, the song line shows the buffering text and the spinner appears.
   */
  void onMyPlayerLoading() {
	  isPlaying = false;
	  tv_song.setText(R.string.load_buffer);
	  ((TextView) findViewById(R.id.state)).setText(getString(R.string.state_loading));
	  findViewById(R.id.equalizer2).setVisibility(View.GONE);
	  btn_play.setVisibility(View.VISIBLE);
	  equalizer.stopBars();
	  pb.setVisibility(View.VISIBLE);
  }

  /**
   * isPlaying is set before updateNotification so the rebuilt notification shows the playing
   * state; the presenter is told last, after the UI is updated.
   */
  @Override public void onMyPlayerStartPlaying() {
    Log.d(TAG, "onMyPlayerStartPlaying");
    ((TextView) findViewById(R.id.state)).setText(getString(R.string.state_live));
    findViewById(R.id.backState).setBackground( getResources().getDrawable(R.drawable.rounded_layout_play));
    findViewById(R.id.equalizer2).setVisibility(View.VISIBLE);
    pb.setVisibility(View.GONE);
    btn_play.setVisibility(View.VISIBLE);
    isPlaying = true;
    btn_play.setClickable(true);
    btn_play.setActivated(true);
    btn_play.setBackgroundResource(R.mipmap.ic_stop);
    tv_artist.setVisibility(View.VISIBLE);
    tv_song.setVisibility(View.VISIBLE);

    equalizer.setVisibility(View.VISIBLE);
    equalizer.animateBars();
    actionAddFavourite.setVisibility(View.VISIBLE);
    updateNotification(artist, song, R.mipmap.ic_launcher, artImage);
    presenter.onPlayerStartPlaying();
  }

  /**
   * Pause and stop produce the same UI; they differ only in which presenter method is called.
   * isPlaying is cleared before the notification rebuild so its button shows play.
   */
  @Override public void onMyPlayerPause() {
		((TextView) findViewById(R.id.state)).setText(getString(R.string.pause));
	  findViewById(R.id.equalizer2).setVisibility(View.GONE);
	  pb.setVisibility(View.GONE);
    isPlaying = false;
    btn_play.setBackgroundResource(R.mipmap.ic_play);
    tv_artist.setVisibility(View.INVISIBLE);
    tv_song.setVisibility(View.INVISIBLE);
    equalizer.setVisibility(View.GONE);
    equalizer.stopBars();
    actionAddFavourite.setVisibility(View.GONE);

    updateNotification(artist, song, R.mipmap.ic_launcher, artImage);
	  findViewById(R.id.backState).setBackground( getResources().getDrawable(R.drawable.rounded_layout_stop));
	  presenter.onPlayerPause();
  }

	@Override public void onMyPlayerStop() {
		((TextView) findViewById(R.id.state)).setText(getString(R.string.pause));
		findViewById(R.id.equalizer2).setVisibility(View.GONE);
		pb.setVisibility(View.GONE);
		isPlaying = false;
		btn_play.setBackgroundResource(R.mipmap.ic_play);
		tv_artist.setVisibility(View.INVISIBLE);
		tv_song.setVisibility(View.INVISIBLE);
		equalizer.setVisibility(View.GONE);
		equalizer.stopBars();
		actionAddFavourite.setVisibility(View.GONE);

		updateNotification(artist, song, R.mipmap.ic_launcher, artImage);
		findViewById(R.id.backState).setBackground( getResources().getDrawable(R.drawable.rounded_layout_stop));
		presenter.onPlayerStop();
	}

  /**
   * Rebuilds the notification with the current isPlaying value, then shows whichever error message
   * fits the network state.
   */
  @Override public void onMyPlayerError() {
    Log.d(TAG, "onMyPlayerError");
    buildNotification();
    showUnavailableError();
	  presenter.onPlayerError();
  }

  /**
   * Uses the active network to choose the message: connected (or connecting) means the stream
   * itself is unavailable; otherwise the no-connection strings are shown.
   */
  void showUnavailableError(){
    ConnectivityManager cm =
        (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

    if(isConnected) {
      showUnavailableError("No estamos transmitiendo ahora", "Intenta nuevamente m\u00e1s tarde");
    }else{
      showUnavailableError(getString(R.string.no_connection), getString(R.string.reconectiong));
    }
  }

  /**
   * Shows the error panel and error state while keeping the play button visible so the user can
   * retry.
   */
  private void showUnavailableError(String title, String message) {
    findViewById(R.id.errorView).setVisibility(View.VISIBLE);
    showErrorView(title,message);
    pb.setVisibility(View.GONE);
    tv_song.setText("NO HAY TRANSMISI\u00d3N");
    ((TextView) findViewById(R.id.state)).setText("ESTADO ERROR");
    findViewById(R.id.equalizer2).setVisibility(View.GONE);
    btn_play.setVisibility(View.VISIBLE);
    equalizer.stopBars();
  }

  /**
   * Only sets the two texts; callers decide whether the error view is visible.
   */
  private void showErrorView(String title,String message){
    ((TextView) findViewById(R.id.errorTitle)).setText(title);
    ((TextView) findViewById(R.id.errorMessage)).setText(message);
  }

	public void showArtist(String artist) {
		// Selecting the view is what lets a marquee-ellipsized TextView scroll long text.
		tv_artist.setText(artist);
		tv_artist.setSelected(true);
	}

	public void showRadioName(String radioName) {
		tv_radio_name.setText(radioName);
	}

	public void hideErrorView() {
    findViewById(R.id.errorView).setVisibility(View.GONE);
	}

	public void showSong(String s) {
		tv_song.setText(s);
		tv_song.setSelected(true);
	}

	/**
	 * Stores config, which updateImage and buildNotification read, so both fail until this has
	 * run. When metadata display is off the fixed live text replaces song and artist; otherwise
	 * the stored artist and song fields are written back.
	 */
	void onGetConfigReady(Config config){
    this.config = config;
    ((TextView) navigationView.getHeaderView(0).findViewById(R.id.radio_name_banner)).setText(sharedPref.getString(getString(R.string.radioName), "Radio ONLINE"));
		hideItemsOnDrawer();
	  if ( ! config.showMeta) {
	    showDefaultLiveStreaming24hs();
    } else {
		  tv_artist.setText(artist);
		  tv_song.setText(song);
	  }
  }

	void showDefaultLiveStreaming24hs() {
		tv_artist.setText("EN VIVO | ON AIR");
		tv_song.setText("En vivo 24hs | Streaming HD LIVE | On AIR 24hs");
		tv_song.setSelected(true);
	}

	/**
	 * Each social item is shown only when its preference holds a value other than an empty string
	 * or the literal text "null". The programme item follows the show_prog flag, which defaults to
	 * false.
	 */
	private void hideItemsOnDrawer() {
		String face = sharedPref.getString(getString(R.string.face), "");
		String google = sharedPref.getString(getString(R.string.google), "");
		String twitter = sharedPref.getString(getString(R.string.twitter), "");
		String instagram = sharedPref.getString(getString(R.string.instagram), "");
		String web = sharedPref.getString(getString(R.string.web), "");
		boolean showProg = sharedPref.getBoolean("show_prog", false);

		Menu menuNav = navigationView.getMenu();
		if (face.equals("") || face.equals("null")) {
			menuNav.findItem(R.id.nav_facebook).setVisible(false);
		} else {
			menuNav.findItem(R.id.nav_facebook).setVisible(true);
		}
		if (google.equals("") || google.equals("null")) {
			menuNav.findItem(R.id.nav_google_plus).setVisible(false);
		} else {
			menuNav.findItem(R.id.nav_google_plus).setVisible(true);
		}
		if (twitter.equals("") || twitter.equals("null")) {
			menuNav.findItem(R.id.nav_twitter).setVisible(false);
		} else {
			menuNav.findItem(R.id.nav_twitter).setVisible(true);
		}
		if (instagram.equals("") || instagram.equals("null")) {
			menuNav.findItem(R.id.nav_instagram).setVisible(false);
		} else {
			menuNav.findItem(R.id.nav_instagram).setVisible(true);
		}
		if (web.equals("") || web.equals("null")) {
			menuNav.findItem(R.id.nav_web).setVisible(false);
		} else {
			menuNav.findItem(R.id.nav_web).setVisible(true);
		}
		if (!showProg){
			menuNav.findItem(R.id.nav_prog).setVisible(false);
		}else {
			menuNav.findItem(R.id.nav_prog).setVisible(true);
		}
	}

	@Override
	public void onProgressRecord(int amplitude) {

	}

	/**
	 * Restores the record button, then asks what to do with the new file. Delete removes the file
	 * at the external storage root joined with fileName and toasts only when deletion succeeds;
	 * Save only shows a toast, leaving the file where the recorder wrote it.
	 */
	@Override
	public void onFinishRecord(TextView btn, String fileName) {
		btn.setText("Grabar");
		btn.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
		btn.getBackground().setAlpha(180);

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.choose)).setMessage(fileName);
		builder.setNegativeButton(getString(R.string.delete), (dialog, which) -> {
			if (new File(Environment.getExternalStorageDirectory() + "/" + fileName).delete()) {
				Toast.makeText(HomeActivity.this, getString(R.string.delete_ok), Toast.LENGTH_SHORT).show();
			}
		});
		builder.setPositiveButton(getString(R.string.save), (dialog, which) -> {
			Toast.makeText(HomeActivity.this, getString(R.string.audio_saved), Toast.LENGTH_SHORT).show();
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onStartRecord(TextView btn) {
		// actionRecord disabled the button while preparing; enabling it here is what allows the
		// second tap that stops recording.
		btn.setClickable(true);
		btn.setText("Grabando...");
		btn.setBackgroundColor(getResources().getColor(R.color.red));
		btn.getBackground().setAlpha(180);
	}

	/**
	 * Toggles recording by the button's tag. From 0 it disables the button, shows the preparing
	 * text and starts the recorder; from 1 it stops the recorder, and onFinishRecord resets the
	 * label.
	 */
	private void actionRecord(TextView tv) {
		if ((Integer)tv.getTag() == 0) {
			tv.setClickable(false);
			tv.setText("Preparando");
			audioRecorder.startRecord();
			tv.setTag(1);
		} else {

			audioRecorder.stopRecord();
			tv.setTag(0);
		}
	}

	/**
	 * Toggles the displayed song as a favourite; an empty title does nothing. The lookup matches
	 * the title alone, so the artist is stored but not compared. An existing entry is deleted and
	 * the heart is shown empty; otherwise a new entry is saved with the current coverUrl and the
	 * heart is filled.
	 */
	private void onAddFavourite() {
		String artist = tv_artist.getText().toString().trim();
		String song = tv_song.getText().toString().trim();

		if (song.equals("")) return;

		Favourite f = Select.from(Favourite.class)
				.where(Condition.prop("song").eq(song)).first();
		if (f != null) {
			actionAddFavourite.setImageDrawable(ContextCompat.getDrawable(this,R.mipmap.ic_heart));
			f.delete();
		} else {
			Favourite nf = new Favourite(song, artist,coverUrl);
			nf.save();
			actionAddFavourite.setImageDrawable(ContextCompat.getDrawable(this,R.mipmap.ic_heart_fill));
		}
	}

	/**
	 * Ties the seek bar to the music stream: its range is 0 to the stream's maximum and it starts
	 * at the current volume. Every progress change, including those made in onKeyDown, sets the
	 * stream volume with no flags, so no system volume UI appears.
	 */
	private void configureVolumeBar() {
		try {
			volumeSeekbar = findViewById(R.id.volume_control);
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

			volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Volume keys are consumed and move the seek bar by one step; its listener then applies the
	 * volume. SeekBar clamps progress, so with a maximum of 15 a volume-up at 15 stays at 15 and a
	 * volume-down at 0 stays at 0.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			volumeSeekbar.setProgress(volumeSeekbar.getProgress() + 1);
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			volumeSeekbar.setProgress(volumeSeekbar.getProgress() - 1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The back key first closes an open drawer. Otherwise the first press sets the flag and shows
	 * a toast, a handler clears the flag after 3000 ms, and a second press within that time
	 * finishes.
	 */
	@Override
  public void onBackPressed() {
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    if (drawer.isDrawerOpen(GravityCompat.START)) {
	    drawer.closeDrawer(GravityCompat.START);
    } else {
	    if (doubleBackToExitPressedOnce) {
		    finish();
		    return;
	    }
	    doubleBackToExitPressedOnce = true;
	    Toast.makeText(this, "Presiona otra vez para cerrar la app", Toast.LENGTH_SHORT).show();
	    new android.os.Handler().postDelayed(
					    () -> doubleBackToExitPressedOnce = false, 3000);
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
	  if (id == R.id.close) {
		  finish();
		  return true;
	  }
	    return super.onOptionsItemSelected(item);
  }

  /**
   * Social items open MyWebView with the stored link in the "url" extra, falling back to a default
   * host when the preference is absent. The other items start their screens, and the recordings
   * list also gets the current isPlaying flag. The drawer is closed for every item.
   */
  @Override public boolean onNavigationItemSelected(@NonNull MenuItem item) {
    int id = item.getItemId();
    Intent i = new Intent(this, MyWebView.class);

	    if (id == R.id.nav_twitter) {
				i.putExtra("url", sharedPref.getString(getString(R.string.twitter), "www.twitter.com"));
		    startActivity(i);
	    } else if (id == R.id.nav_facebook) {
				i.putExtra("url", sharedPref.getString(getString(R.string.face), "www.facebook.com"));
		    startActivity(i);
	    } else if (id == R.id.nav_google_plus) {
				i.putExtra("url", sharedPref.getString(getString(R.string.google), "plus.google.com"));
		    startActivity(i);
	    } else if (id == R.id.nav_web) {
				i.putExtra("url", sharedPref.getString(getString(R.string.web), "google.com"));
		    startActivity(i);
	    } else if (id == R.id.nav_instagram) {
				i.putExtra("url", sharedPref.getString(getString(R.string.instagram), "www.instagram.com"));
		    startActivity(i);
	    } else if (id == R.id.nav_message) {
		  startActivity(new Intent(this, MessageActivity.class));
	  } else if (id == R.id.nav_prog) {
		  startActivity(new Intent(this, DaysTabActivity.class));
	  } else if (id == R.id.nav_favourites) {
		  startActivity(new Intent(this, FavouriteList.class));
	  } else if (id == R.id.nav_recordings) {
		  startActivity(new Intent(this, DroidGarListAudio.class).putExtra("playing", isPlaying));

	  } else if (id == R.id.nav_share) {
			String share = getResources().getString(R.string.shareUrl);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, share);
			intent.setType("text/plain");
			startActivity(intent);
		}

    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    drawer.closeDrawer(GravityCompat.START);
    return true;
  }

  /**
   * Toggles playback: pauses when the bound service reports playing, otherwise starts. The spinner
   * shown here is hidden again by the next player callback.
   */
  public void actionPlay() {
    pb.setVisibility(View.VISIBLE);
    if (mService != null && mService.isPlayerPlaying()) {
      pauseRadioPlayer();
    } else {
      startRadioPlayer();
    }
  }

  /**
   * Without a network, only the error view is shown. When neither a service nor a binding exists,
   * the service is started and bound, but playback is not started; onServiceConnected only shows
   * the loading state. When bound, the stream URL is read from preferences (empty by default) and
   * the player started.
   */
  protected void startRadioPlayer() {

    if (NetworkUtils.getConnectivityStatusInt(this) == NetworkUtils.TYPE_NOT_CONNECTED) {
      showNoConnectionErrorView();
    } else {

      if (mService == null && !mBound) {
        Intent i = new Intent(this, PlayerService.class);
        // Starting the service as well as binding keeps it alive independently of this activity's
        // binding.
        startService(i);
        bindService(i, mConnection, Context.BIND_AUTO_CREATE);
      } else {
        if (mService != null && mBound) {
	          mService.setUrl(sharedPref.getString(getString(R.string.streamUrl), ""));
        	mService.startPlayer();
        }
      }
    }
  }

  /**
   * Pausing is done by stopping the service's player; nothing happens while no service is held.
   */
  protected void pauseRadioPlayer() {
    if (mService != null) {
      mService.stopPlayer();
    }
  }

  protected void resumeRadioPlayer() {
    if (mService != null) {
      mService.resumePlayerWhenNetConnectionAvailable();
    }
  }

  /**
   * Stops the player when a service is held and finishes the activity in either case.
   */
  protected void stopRadioPlayer() {
    if (mService != null) {
      mService.stopPlayer();
	    finish();
    } else {
	    finish();
    }
  }

  /** Connection to the player service */
  private ServiceConnection mConnection = new ServiceConnection() {
    // The binder is the service's local binder, so the cast yields the service instance directly;
    // the loading state is shown until a status broadcast arrives.
    @Override public void onServiceConnected(ComponentName className, IBinder service) {
      // We've bound to LocalService, cast the IBinder and get LocalService instance
      PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
      mService = binder.getService();
      mBound = true;
      onMyPlayerLoading();
    }

    // Clearing both fields lets startRadioPlayer start and bind the service again on the next play
    // request.
    @Override public void onServiceDisconnected(ComponentName arg0) {
      mBound = false;
      mService = null;
    }
  };

  /**
   * Only reveals the error panel; its title and message keep whatever showErrorView last set.
   */
  public void showNoConnectionErrorView() {
    findViewById(R.id.errorView).setVisibility(View.VISIBLE);
  }

  /**
   * Sets the heart icon from whether a favourite with the displayed title exists; a failing query
   * is logged and the icon is left as it was.
   */
  private void currentSongIsFavourite() {
    try {
      Favourite f = Select.from(Favourite.class)
          .where(Condition.prop("song").eq(tv_song.getText().toString().trim())).first();
      if (f != null) {
        actionAddFavourite.setImageDrawable(
            ContextCompat.getDrawable(this, R.mipmap.ic_heart_fill));
      } else {
        actionAddFavourite.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_heart));
      }
    } catch (Exception e) {
      Log.e(TAG, "TODO fix Sugar issue", e);
    }
  }

	/**
	 * Keeps the URL for onAddFavourite. A null or empty URL, or one that updateImage refuses,
	 * loads the bundled background instead; that result clears foundImage and goes through
	 * glideResourceReady to blur and recolour like a real cover.
	 */
	public void onImageUrlFound(String urlCover) {
		this.coverUrl = urlCover;
		if ((urlCover == null) || (urlCover.equals("")) || !updateImage(urlCover)){
			Glide.with(HomeActivity.this)
							.asBitmap()
							.load(R.mipmap.fondo)
							.listener(new RequestListener<Bitmap>() {
								@Override
								public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
									foundImage = false;
									return false;
								}

								@Override
								public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
									foundImage = false;
									return glideResourceReady(resource);
								}
							})
							.into(image_cover_main);
		}


	}

  /**
   * Returns false without loading for five fixed URLs and whenever config disables images;
   * otherwise it starts a Glide load that skips the memory cache, and returns true as soon as the
   * request is queued. On success foundImage is set; on failure it is only cleared.
   */
  private boolean updateImage(String urlCover) {
    if (urlCover.equals("http://is3.mzstatic.com/image/thumb/Music/v4/13/98/33/13983315-bc47-cde5-3d86-009d9bc939de/source/700x700bb.jpg"))
	    return false;
	    if (urlCover.equals("http://is2.mzstatic.com/image/thumb/Music/v4/ef/7e/75/ef7e7501-ca3c-e5da-2c05-6402a72915a9/source/700x700bb.jpg"))
		    return false;
	    if (urlCover.equals("http://is2.mzstatic.com/image/thumb/Music6/v4/45/e4/a6/45e4a697-7edf-63f4-9bfc-fc5f952136bd/source/700x700bb.jpg"))
		    return false;
	    if (urlCover.equals("http://is3.mzstatic.com/image/thumb/Music71/v4/60/0c/3f/600c3fed-c99d-55d7-3926-34e1b16b7d24/source/700x700bb.jpg"))
		    return false;
	    if (urlCover.equals(" https://is1-ssl.mzstatic.com/image/thumb/Music62/v4/67/cb/79/67cb7902-6b7d-8e38-a32d-12381db6fa99/source/700x700bb.jpg"))
		    return false;
	  if (!config.showImg )return false;
		Glide.with(this)
		    .asBitmap()
		    .load(urlCover)
		    .apply(RequestOptions.skipMemoryCacheOf(true))
		    .listener(new RequestListener<Bitmap>() {
					@Override
					public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
			    	foundImage = false;
				    return glideOnLoadFailed(urlCover);
					}

					@Override
					public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
						// foundImage is set before glideResourceReady runs, because that method
						// reads it to choose between the downloaded cover and the small bundled
						// icon for the notification.
						foundImage = true;
						return glideResourceReady(resource);
					}
		    })
		    .into(image_cover_main);
    return true;
  }

  /**
   * Returning false lets Glide carry on with its normal failure handling for the target.
   */
  private boolean glideOnLoadFailed(String urlCover) {
    return false;
  }

  /**
   * Starts palette extraction and puts a blurred copy into the backdrop view. While playing, it
   * refreshes the notification, passing the bundled small image when foundImage is false and the
   * loaded bitmap when true. Returning false lets Glide still place the bitmap into the main cover
   * view.
   */
  private boolean glideResourceReady(Bitmap resource) {

	  createPaletteAsync(resource);
	  Bitmap blur = BlurBuilder.blur(HomeActivity.this, resource);
	  image_cover.setImageBitmap(blur);
	  if (isPlaying) {
		  if (!foundImage) {
			  updateNotification(artist, song, R.mipmap.ic_launcher,  BitmapFactory.decodeResource(getResources(), smallImage));
		  } else {
			  updateNotification(artist, song, R.mipmap.ic_launcher,  resource);
		  }
	  }
	    return false;
    }

	/**
	 * Palette generation runs in the background and the lambda is called back on the main thread.
	 * Each swatch falls back to colorPrimaryDark when the bitmap lacks it, and setThemeColors
	 * applies the dark vibrant colour.
	 */
	public void createPaletteAsync(Bitmap bitmap) {
		Palette.from(bitmap).generate(p -> {
			// Use generated instance
			int dominant = p.getDominantColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
			int vibrant = p.getVibrantColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
			int lightVibrant = p.getLightVibrantColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
			int muted = p.getMutedColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
			int darkMuted = p.getDarkMutedColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
			int darkVibrant = p.getDarkVibrantColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
			HomeActivity.this.setThemeColors(dominant, vibrant, lightVibrant, muted, darkMuted, darkVibrant);
		});
	}

	/**
	 * Paints the toolbar and both bottom bars at alpha 180. On API 21 and above it also colours
	 * the system bars; the translucent-status flag is cleared and the draws-system-bar-backgrounds
	 * flag set so that setStatusBarColor takes effect.
	 */
	private void setThemeColors(int dominant, int vibrant, int lightVibrant, int muted, int darkMuted, int darkVibrant){
		findViewById(R.id.toolbar).setBackgroundColor(darkVibrant);
		findViewById(R.id.toolbar).getBackground().setAlpha(180);
		container_volume.setBackgroundColor(darkVibrant);
		container_volume.getBackground().setAlpha(180);
		container_actions.setBackgroundColor(darkVibrant);
		container_actions.getBackground().setAlpha(180);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(darkVibrant);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setNavigationBarColor(darkVibrant);
		}
	}

  /**
   * Bundled drawable used when no cover bitmap is available for the notification.
   */
  private int smallImage = R.drawable.iconobarra;

  /**
   * Uses the presenter's latest song only when one exists and config allows metadata, otherwise
   * the fixed live text; config must already be set. The play/pause state in the notification
   * comes from isPlaying at the moment of the call.
   */
  private void buildNotification() {
    String txtArtist, txtSong;
    Song latestSong = presenter.getLatestSong();
    if (latestSong != null  && config.showMeta) {
      txtArtist = latestSong.artist;
      txtSong = latestSong.song;
    }else {
      txtArtist = "EN VIVO | ON AIR";
      txtSong = "En vivo las 24hs | Streaming HD LIVE | On Air 24hs";
    }

    if(artImage == null) {
      artImage = BitmapFactory.decodeResource(getResources(), smallImage);
    }
      NotificationUtils.showControlsNotification(this, artImage, txtArtist,txtSong, isPlaying,
          NOTIFICATION_INTENT_PLAY_PAUSE, NOTIFICATION_INTENT_CLOSE);
  }

  /**
   * Rebuilds the notification through buildNotification, which takes its text from the presenter's
   * latest song and its image from artImage.
   */
  public void updateNotification(String artist, String song, int icon, Bitmap largeIcon) {
    buildNotification();
  }

  /**
   * Removes the control notification; both finish and onDestroy call it.
   */
  public void cancelNotification() {
    NotificationUtils.cancelControlNotification(this);
  }
}
