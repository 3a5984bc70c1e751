/*
 * Wraps one blocking search request in a lazy Observable: nothing is sent until something
 * subscribes, and the request runs on whichever scheduler the subscriber picks.
 */
package com.tt.inovanex.data;

import com.tt.inovanex.data.networking.HttpHelper;

import io.reactivex.Observable;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds a song's cover through the song search service (setting inovanex.cover.url): the
 * artwork address of its first result.
 */
public class CoverSearcher {

    public Observable<String> searchImage(String song, String artist) {
        return Observable.fromCallable(() -> {
            // Song and artist are joined with a space and then trimmed, so an empty artist leaves
            // no trailing space, e.g. "Hey Jude" and "" encode to Hey+Jude.
            String term = URLEncoder.encode((song + " " + artist).trim(), "UTF-8");
            String url = System.getProperty("inovanex.cover.url", "https://itunes.apple.com/search")
                    + "?term=" + term + "&entity=song&limit=1";
            JSONArray results = new JSONObject(HttpHelper.getJson(url)).getJSONArray("results");
            // An empty result list reaches the subscriber as onError, not as an empty value.
            if (results.length() == 0) throw new Exception("No cover found for " + song + " " + artist);
            return results.getJSONObject(0).getString("artworkUrl100");
        });
    }
}
