/*
 * Drives the home screen from three remote sources: it loads the radio's config once, then polls
 * stream metadata every 8 seconds and the current program every 60 seconds, running requests on
 * the io scheduler and pushing artist, song, program name and cover URLs to HomeActivity on the
 * main thread. A program with its own image takes precedence over covers searched for the current
 * song, and latestSong and latestProgramming carry that decision between the two polls. A failed
 * poll ends its stream and sets a flag, and resumeUpdates restarts only flagged polls when the
 * player starts. All subscriptions share one CompositeDisposable that stop clears.
 */
package com.tt.inovanex;

import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.tt.inovanex.data.Config;
import com.tt.inovanex.data.ConfigRepository;
import com.tt.inovanex.data.CoverSearcher;
import com.tt.inovanex.data.MetadataRepository;
import com.tt.inovanex.data.ProgrammingRepository;
import com.tt.inovanex.data.Song;
import com.tt.inovanex.programation.Programation;
import com.tt.inovanex.utils.MemoryStats;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class HomePresenter {

    private HomeActivity view;
    private ProgrammingRepository programmingRepository;
    private MetadataRepository metadataRepository;
    private CompositeDisposable subscriptions = new CompositeDisposable();
    private ConfigRepository configService;
    private Song latestSong;
    private Programation latestProgramming;
    private Config config;
    private CoverSearcher coversSearcher;
    /**
     * Set once the metadata poll has failed; an Rx error ends the interval, so polling stays
     * stopped until resumeUpdates schedules it again.
     */
    private boolean metadataUpdatesBreaked;
    private boolean programmingUpdatesBreaked;

    /**
     * Counts found images; read only by a log message.
     */
    int imageCount = 0;

    HomePresenter(HomeActivity view) {
        this.view = view;
        programmingRepository = new ProgrammingRepository();
        metadataRepository = new MetadataRepository();
        configService = new ConfigRepository(programmingRepository,
                PreferenceManager.getDefaultSharedPreferences(InovanexApplication.getContext()));
        coversSearcher = new CoverSearcher();
    }

    /**
     * Must succeed before resumeUpdates can restart anything, since config and both polls are
     * first set up along this path.
     */
    public void start() {

        subscriptions.add(configService.getConfig(view.getString(R.string.radio_id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(config -> {

                    this.config = config;
                    view.onGetConfigReady(config);

                    // With showMeta false no metadata poll runs, so fixed live texts fill artist
                    // and song, and latestSong stays null, so no song covers are searched.
                    if (config.showMeta) {
                        scheduleMetadataUpdates(config.streamUrl);
                    } else {
                        view.showArtist("EN VIVO | ON AIR");
                        view.showSong("En vivo 24hs | Streaming HD LIVE | On AIR 24hs");
                    }

                    // Started after config is stored, so this poll's error handler can read
                    // config.name.
                    scheduleProgrammingUpdates();

                    // On a config error neither poll starts and this call is never reached.
                    view.startRadioPlayer();

                }, e -> {
                    Toast.makeText(InovanexApplication.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    Log.e(HomePresenter.class.getSimpleName(), "Error getting config", e);
                    view.showArtist(e.getMessage());
                }));


    }

    private void scheduleMetadataUpdates(String streamUrl) {

        metadataRepository.setStreamUrl(streamUrl);
        metadataUpdatesBreaked = false;

        subscriptions.add(Observable.interval(0, 8, TimeUnit.SECONDS)
                .flatMap(tick -> metadataRepository.getCurrentSong())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(song -> {
                    view.hideErrorView();
                    Log.d("pablo", MemoryStats.getHeapInfo());

                    // Songs are compared by streamTitle only; a repeated title on the next tick
                    // returns early, so the view isn't refreshed and no cover search repeats.
                    boolean isNewSong = latestSong == null || !latestSong.streamTitle.equals(song.streamTitle);

                    if (!isNewSong)
                        return;

                    latestSong = song;

                    view.showArtist(song.artist);
                    view.showSong(song.song);


                    // A cover is searched only when no program image applies: no program loaded
                    // yet, or one without an image.
                    if (latestProgramming == null || !latestProgramming.showImage()) {
                        Log.d("pablo", "searching new image");

                        searchImage(song.song, song.artist);
                    }

                }, e -> {
                    metadataUpdatesBreaked = true;
                    Log.e(HomePresenter.class.getSimpleName(), "Error getting metadata", e);
                    view.showDefaultLiveStreaming24hs();
                }));

    }

    private void scheduleProgrammingUpdates() {

        programmingUpdatesBreaked = false;

        subscriptions.add(
                Observable.interval(0, 60, TimeUnit.SECONDS)
                        .flatMap(tick -> programmingRepository.getCurrentProgram())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(newProgramming -> {

                            view.showRadioName(newProgramming.getName());

                            if (newProgramming.showImage()) {

                                // The system property, when set, replaces the base URL; the
                                // program's image name is appended to it.
                                String imageUrl = System.getProperty("inovanex.image.url", "https://app.instream.audio/image/") + newProgramming.getImage();

                                // Pushed only when the program name changes, so each 60-second
                                // tick doesn't reload the same image.
                                if (latestProgramming == null || !latestProgramming.getName().equals(newProgramming.getName())) {
                                    view.onImageUrlFound(imageUrl);
                                }

                            } else {

                                // Without a program image each tick searches the last song's cover
                                // again, replacing any program image shown before.
                                if (latestSong != null) {
                                    searchImage(latestSong.song, latestSong.artist);
                                }
                            }

                            latestProgramming = newProgramming;

                        }, e -> {
                            programmingUpdatesBreaked = true;
                            // Clearing the program lets later metadata ticks search covers again.
                            latestProgramming = null;
                            view.showRadioName(config.name != null ? config.name : "Desconocido");
                        })
        );
    }

    private void searchImage(String song, String artist) {

        subscriptions.add(coversSearcher.searchImage(song, artist)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(imageUrl -> {

                    Log.d("pablo", "image found: " + imageCount++);
                    view.onImageUrlFound(imageUrl);

                }, e -> {
                    Log.e(CoverSearcher.class.getSimpleName(), "error getting image", e);
                    // A failed search still reaches the view, as a null URL.
                    view.onImageUrlFound(null);
                }));
    }

    void stop() {
        Log.d("pablo", "stop");

        // clear disposes the current subscriptions but keeps the container usable, so later calls
        // can add to it; dispose is never called, so this check stays true.
        if (!subscriptions.isDisposed()) {
            Log.d("pablo", "disposed");
            subscriptions.clear();
        }
    }

    private void pauseUpdates() {

    }

    private void resumeUpdates() {

        // config is set here, as both flags are set only by polls started after the config
        // arrived.
        if (metadataUpdatesBreaked) {
            scheduleMetadataUpdates(config.streamUrl);
        }

        if (programmingUpdatesBreaked) {
            scheduleProgrammingUpdates();
        }
    }

    void onPlayerStartPlaying() {
        resumeUpdates();
    }

    void onPlayerPause() {
        // Forgetting the song makes the next metadata tick count as new, so artist, song and cover
        // refresh once playback resumes.
        latestSong = null;
        pauseUpdates();
    }

    void onPlayerStop() {
        latestSong = null;
        pauseUpdates();
    }

    void onPlayerError() {
        latestSong = null;
        pauseUpdates();
    }

    Song getLatestSong() {
        return latestSong;
    }
}
