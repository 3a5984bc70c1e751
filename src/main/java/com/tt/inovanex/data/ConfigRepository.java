/*
 * Downloads a radio's configuration as JSON, turns the first array element into a Config, replaces
 * the stored programs with its schedule and caches the scalar settings in SharedPreferences. If
 * any step fails, getConfig falls back to getSavedConfig, which rebuilds a Config from that cache
 * and re-emits the original error only when nothing has been cached. Both paths must use the same
 * preference keys: string resources for most, and the literal "show_prog". The radio id never
 * comes from the server; both paths read it from the radio_id string resource.
 */
package com.tt.inovanex.data;

import android.content.SharedPreferences;
import android.util.Log;

import com.tt.inovanex.InovanexApplication;
import com.tt.inovanex.R;
import com.tt.inovanex.data.networking.HttpHelper;
import com.tt.inovanex.programation.Programation;

import io.reactivex.Observable;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigRepository {
    private static final String TAG = "ConfigRepository";
    private ProgrammingRepository programmingRepository;
    private SharedPreferences sharedPref;

    public ConfigRepository(ProgrammingRepository programmingRepository, SharedPreferences sharedPref) {
        this.programmingRepository = programmingRepository;
        this.sharedPref = sharedPref;
    }

    public Observable<Config> getConfig(String radioId) {
        final String fullUrl = System.getProperty("inovanex.config.url", "https://app.radio-config.example/api/config/") + radioId;
        // Nothing runs until subscription; the request, parsing and storage then happen on the
        // subscriber's thread or scheduler.
        return Observable.fromCallable(() -> HttpHelper.getJson(fullUrl))
                .map(this::parseConfig)
                .doOnNext(config -> programmingRepository.updateProgrammings(config.programmings))
                .flatMap(config -> {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(getString(R.string.radioName), config.name);
                    editor.putString(getString(R.string.streamUrl), config.streamUrl);
                    editor.putString(getString(R.string.twitter), config.twitter);
                    editor.putString(getString(R.string.face), config.facebook);
                    editor.putString(getString(R.string.google), config.google_plus);
                    editor.putString(getString(R.string.instagram), config.instagram);
                    editor.putString(getString(R.string.web), config.web);
                    editor.putInt(getString(R.string.radioId), config.radio_id);
                    editor.putBoolean(getString(R.string.fixedColor), config.fixed_color);
                    editor.putBoolean(getString(R.string.metadata), config.showMeta);
                    editor.putBoolean("show_prog", config.show_prog);
                    editor.putBoolean(getString(R.string.show_image), config.showImg);
                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // getSavedConfig already sees these values.
                    editor.apply();
                    return Observable.just(config);
                }).onErrorResumeNext(err -> {
                    Log.e("RadioApp","error descargando config",err);
                    return getSavedConfig(err);
                });
    }

    private Config parseConfig(String responseBody) throws Exception {
        try {
            JSONArray jsonArray = new JSONArray(responseBody);
            // An empty array counts as a failed download and leads to the cached config.
            if (jsonArray.length() == 0) throw new Exception("Configuracion incompleta");

            Config config = new Config();
            JSONObject json = jsonArray.getJSONObject(0);
            Log.e("asd", json.toString());

            // Each schedule entry is parsed on its own; one that throws JSONException or
            // ParseException is skipped and the rest are kept.
            if (json.has("programation")) {
                config.programmings = new ArrayList<>();
                JSONArray programationArray = json.getJSONArray("programation");

                for (int i = 0; i < programationArray.length(); i++) {
                    try {
                        Programation programation = new Programation(programationArray.getJSONObject(i));
                        config.programmings.add(programation);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A non-numeric resource value throws NumberFormatException, which this catch does not
            // handle, so it reaches getConfig's fallback unchanged.
            config.radio_id = Integer.valueOf(InovanexApplication.getContext().getString(R.string.radio_id));
            // These keys are required: getString throws JSONException when one is missing, and the
            // outer catch turns that into a generic exception.
            config.streamUrl = json.getString("stream_url");
            config.name = json.getString("name");
            config.twitter = json.getString("twitter");
            config.facebook = json.getString("face");
            config.google_plus = json.getString("google");
            config.instagram = json.getString("instagram");
            config.show_prog = false;
            // Optional: when absent it is false, and any value other than 1, e.g. 2, is false too.
            if (json.has("show_prog")) {
                config.show_prog = json.getInt("show_prog")==1;
            }
            // Also optional, defaulting to an empty string rather than null.
            config.web = "";
            if (json.has("web")) {
                config.web = json.getString("web");
            }
            config.fixed_color = false;
            // fixed_color, metadata and show_image are required ints; 1 means true and anything
            // else means false.
            if (json.getInt("fixed_color") == 1) config.fixed_color = true;
            config.showMeta = json.getInt("metadata") == 1;
            config.showImg = json.getInt("show_image") == 1;
            return config;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new Exception("Datos incorrectos");
        }
    }

    public Observable<Config> getSavedConfig(Throwable err) {
        return Observable.create(emitter -> {
            // The stream URL is written in the same batch as the other fields, so its presence is
            // taken as proof that a whole config was cached. The program list is not restored
            // here; only the fields below are filled.
            if (sharedPref.getString(getString(R.string.streamUrl),null) != null) {
                Config config = new Config();
                config.radio_id = Integer.valueOf(InovanexApplication.getContext().getString(R.string.radio_id));
                config.streamUrl = sharedPref.getString(getString(R.string.streamUrl), null);
                config.name = sharedPref.getString(getString(R.string.radioName), null);
                config.twitter = sharedPref.getString(getString(R.string.twitter), null);
                config.facebook = sharedPref.getString(getString(R.string.face), null);
                config.google_plus = sharedPref.getString(getString(R.string.google), null);
                config.instagram = sharedPref.getString(getString(R.string.instagram), null);
                config.show_prog = sharedPref.getBoolean("show_prog", false);
                config.web = sharedPref.getString(getString(R.string.web), null);
                config.fixed_color = sharedPref.getBoolean(getString(R.string.fixedColor), false);
                config.showMeta = sharedPref.getBoolean(getString(R.string.metadata), false);
                config.showImg = sharedPref.getBoolean(getString(R.string.show_image), false);
                // A disposed subscriber gets neither a value nor an error.
                if(!emitter.isDisposed()){
                    emitter.onNext(config);
                    emitter.onComplete();
                }
            } else {
                if(!emitter.isDisposed()){
                    // Passes on the error that caused the fallback, so subscribers see why the
                    // download failed.
                    emitter.onError(err);
                }
            }
        });
    }

    private String getString(int res) {
        return InovanexApplication.getContext().getString(res);
    }
}
