/*
 * Reads the current track title from an ICY (Shoutcast/Icecast) stream. It opens the stream with
 * the Icy-MetaData request header, finds the metadata interval, skips that many audio bytes, reads
 * the metadata block that follows and parses its key='value' pairs. getCurrentSong wraps this
 * blocking work in an Observable and splits StreamTitle into song and artist parts for a Song.
 * setStreamUrl must be called first, since fetchAndParseMetadata builds its URL from streamUrl.
 */
package com.tt.inovanex.data;

import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetadataRepository {

    private String streamUrl;

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public Observable<Song> getCurrentSong(){
        // The network read runs on subscription; errors reach the subscriber as onError unless it
        // has already disposed.
        return Observable.create((ObservableOnSubscribe<Map<String, String>>) emitter -> {
            try {
                Map<String, String> metadata = fetchAndParseMetadata();
                if(!emitter.isDisposed()){
                    emitter.onNext(metadata);
                    emitter.onComplete();
                }
            }catch(Exception err){
                if(!emitter.isDisposed()){
                    emitter.onError(err);
                }
            }
        }).flatMap(metadata ->{
            // Each extractor emits exactly one value, so zip builds one Song from the song, the
            // artist and the full title, in that order.
            return Observable.zip(extractSong(metadata),
                    extractArtist(metadata), extractStreamTitle(metadata),
                    Song::new);
        });
    }

    private Map<String, String> fetchAndParseMetadata() throws Exception {
        URL url = new URL(streamUrl);
        URLConnection con = url.openConnection();
        con.setRequestProperty("Icy-MetaData", "1");
        con.setRequestProperty("Connection", "close");
        con.setRequestProperty("Accept", null);
        con.connect();
        Map<String, List<String>> headers = con.getHeaderFields();
        InputStream stream = con.getInputStream();
        int metaDataOffset = 0;
        // When the interval is not among the parsed HTTP headers and the response had no HTTP
        // status line (the null key), the header block is read from the body byte by byte, up to
        // the blank line (CRLF CRLF) that ends it.
        if(!headers.containsKey("icy-metaint")) {
            // Headers are sent in the stream (Shoutcast)
            StringBuilder headerBuilder = new StringBuilder();

            // Read the headers
            int read;
            while(!headers.containsKey(null) && (read = stream.read()) != -1){
                char c = (char) read;
                headerBuilder.append(c);
                // The length check keeps substring from running before four characters exist.
                if(headerBuilder.length() > 5 && (headerBuilder.substring(headerBuilder.length() - 4,headerBuilder.length())).equals("\r\n\r\n")){
                    break;
                }
            }

            // Parse them
            Matcher m = Pattern.compile("\\r\\n(icy-metaint):\\s*(.*)\\r\\n").matcher(headerBuilder.toString());
            if(m.find()) {
                // Example: a line "icy-metaint: 16000" gives an interval of 16000 audio bytes
                // between metadata blocks; the pattern needs a CRLF on both sides of the line.
                metaDataOffset = Integer.parseInt(m.group(2));
            }
        } else {
            // Headers are sent via HTTP
            metaDataOffset = Integer.parseInt(headers.get("icy-metaint").get(0));
        }
        // Without an interval there is no way to locate the metadata, so the fetch fails.
        if(metaDataOffset == 0){
            stream.close();
            throw new Exception("Metadata Offset is 0");
        }

        boolean inData = false;
        // Placeholder until the length byte is read; the largest block ICY allows is 255 × 16 =
        // 4080 bytes.
        int metaDataLength = 4080; // 4080 is the max length
        int bytesBeforeEncode = 0;

        // Stream the audio
        StringBuilder metaDataBuffer = new StringBuilder();
        int b;
        // First read the metadata
        while ((b = stream.read()) != -1) {
            // Counts bytes from the first audio byte, starting at 1. Example with interval 8192:
            // bytes 1 to 8192 are audio, byte 8193 holds the length, and a length byte of 2 gives
            // 32.
            bytesBeforeEncode++;

            // Length of the metadata
            if(bytesBeforeEncode == metaDataOffset + 1){
                metaDataLength = b * 16;
            }

            // In that example, bytes 8194 to 8225 are kept and the loop stops at byte 8225; zero
            // bytes, which pad the block, are dropped.
            inData = bytesBeforeEncode > metaDataOffset + 1 && bytesBeforeEncode <= (metaDataOffset + 1 + metaDataLength);
            if (inData) {
                if(b != 0){
                    metaDataBuffer.append((char)b);
                }
            }
            if(bytesBeforeEncode > metaDataOffset + metaDataLength){
                break;
            }
        }
        double kb = bytesBeforeEncode / 1024.0;
        Log.d("RadioApp","metadata size: " + kb + " KB");

        Map<String, String> metadata = parseMetadata(metaDataBuffer.toString());
        stream.close();
        return metadata;
    }

    private String toUtf8(String string){
        return string;
    }

    private static Map<String, String> parseMetadata(String metaString){
        Map<String, String> metaData = new HashMap<String, String>();
        // Example: "StreamTitle='Guns N' Roses - X';StreamUrl='';" splits into two parts, because
        // split drops trailing empty strings.
        String[] metaParts = metaString.split(";");

        List<String> parts = new ArrayList<>();
        for (int i = 0; i < metaParts.length; i++) {

            String part = metaParts[i];
            int first = part.indexOf('\'');
            int last = part.lastIndexOf('\'');
            // A part without a quoted value, such as an empty block's "", is skipped.
            if (first == last) continue;

            // Everything between the first and the last apostrophe is the value; inner apostrophes
            // become _APO_ so that the [^']* pattern below can match, e.g. 'Guns N' Roses - X'
            // becomes 'Guns N_APO_ Roses - X'.
            String value = part.substring(first + 1, last);
            part = part.substring(0, first) + "'";
            value = value.replaceAll("'", "_APO_");
            part += value + "'";
            parts.add(part);
        }

        String patternStr = "^([a-zA-Z]+)=\\'([^\\']*)\\'$"; //^([a-zA-Z]+)=\'([^\']*)\'$
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher;
        for (String song : parts) {
            matcher = pattern.matcher(song);
            if (matcher.find()) {
                String value = matcher.group(2);
                // Restores the hidden apostrophes; parts that still do not match, such as keys
                // with non-letters, are left out of the map.
                value = value.replaceAll("_APO_", "'");
                metaData.put(matcher.group(1), value);
            }
        }
        return metaData;
    }

    private Observable<String> extractArtist(Map<String, String> metadata) {
        return Observable.fromCallable(() -> {
            if (!metadata.containsKey("StreamTitle")) return "";

            String streamTitle = metadata.get("StreamTitle");
                String[] splittedSong = streamTitle.split("-");
                // The artist is the second piece of a '-' split. Example: "Queen - Bohemian
                // Rhapsody" gives "Bohemian Rhapsody"; a title with no '-' is used whole, and with
                // more dashes the later pieces are dropped.
                return splittedSong.length > 1 ? splittedSong[1].trim() : splittedSong[0];
        }).map(this::toUtf8).map(String::trim);
    }

    private Observable<String> extractSong(Map<String, String> metadata) {
        return Observable.fromCallable(() -> {
            if (!metadata.containsKey("StreamTitle")) return "";

            String streamTitle = metadata.get("StreamTitle");
            String[] splittedSong = streamTitle.split("-");
            // The first piece, so the example above gives "Queen"; with no '-' it is empty, and
            // trimming happens after toUtf8.
            return splittedSong.length > 1 ? splittedSong[0] : "";
        }).map(this::toUtf8).map(String::trim);
    }

    private Observable<String> extractStreamTitle(Map<String, String> metadata) {
        return Observable.fromCallable(() -> {
            if (!metadata.containsKey("StreamTitle")) return "";
            return metadata.get("StreamTitle");
        });
    }
}
