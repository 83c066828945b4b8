/*
 * Holds one song's metadata, parsed from a JSON object, with text helpers for display. String
 * fields start empty and numbers start at zero, so missing keys leave those defaults. The label
 * methods turn duration, ext, bits, samplerate and bitrate into short display strings.
 */
package com.quanotra.miyintv;

import org.json.JSONObject;

public class Track {
    public String id = "", title = "", artist = "", album = "", coverId = "", ext = "",
            folder = "", year = "";
    public double duration = 0;
    public int bitrate = 0, samplerate = 0, bits = 0;
    public long size = 0, addedAt = 0;
    public boolean hasCover = false;

    /**
     * Each key is read with opt methods and an explicit default, so a missing key never throws.
     */
    public static Track fromJson(JSONObject o) {
        Track t = new Track();
        t.id = o.optString("id", "");
        t.title = o.optString("title", "");
        t.artist = o.optString("artist", "");
        t.album = o.optString("album", "");
        t.coverId = o.optString("coverId", "");
        t.ext = o.optString("ext", "");
        t.folder = o.optString("folder", "");
        t.year = o.optString("year", "");
        t.duration = o.optDouble("duration", 0);
        t.bitrate = o.optInt("bitrate", 0);
        t.samplerate = o.optInt("samplerate", 0);
        t.bits = o.optInt("bits", 0);
        t.size = o.optLong("size", 0);
        t.hasCover = o.optBoolean("hasCover", false);
        t.addedAt = o.optLong("addedAt", 0);
        return t;
    }

    public String displayArtist() {
        // A null or whitespace-only artist falls back to a fixed placeholder string.
        return artist != null && !artist.trim().isEmpty() ? artist : "未知歌手";
    }

    public String displayAlbum() {
        return album != null && !album.trim().isEmpty() ? album : "";
    }

    public String durationLabel() {
        // Seconds are rounded, then split, for example 185.6 becomes 186 and "3:06".
        int seconds = (int) Math.round(duration);
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    public String qualityLabel() {
        // The extension loses its dots and is upper-cased, for example ".flac" gives "FLAC"; empty
        // gives "AUDIO".
        String format = ext.replace(".", "").toUpperCase();
        if (format.isEmpty()) format = "AUDIO";
        // Above 16 bits with a known sample rate, for example 24 and 96000 give "FLAC 24bit/96k";
        // otherwise bitrate 320000 gives "MP3 320k".
        if (bits > 16 && samplerate > 0) {
            return format + " " + bits + "bit/" + Math.round(samplerate / 1000f) + "k";
        }
        if (bitrate > 0) return format + " " + Math.round(bitrate / 1000f) + "k";
        return format;
    }
}
