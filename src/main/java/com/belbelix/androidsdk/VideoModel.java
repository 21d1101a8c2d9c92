package com.belbelix.androidsdk;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The video part of an ad, with its playback state and its VAST tracking URLs.
 */
public class VideoModel implements Serializable {

    /**
     * Fixed, so that ads AdPool stored before a change of the methods can still be read.
     */
    private static final long serialVersionUID = -6009856938738979225L;

    /**
     * Impression URLs.
     */
    List<String> l;
    /**
     * Click-through URL.
     */
    String k;
    /**
     * Click trackers by type.
     */
    HashMap<String, List<String>> m;
    /**
     * Error URLs, with the [ERRORCODE] macro.
     */
    List<String> n;
    /**
     * The owning ad's id.
     */
    String g;
    HashMap<String, List<String>> trackingEvents;

    BaseModel owner;
    String mediaUrl;
    String videoPath;
    long position = 0L;
    boolean muted;
    boolean fullscreen;
    boolean skipped = false;
    boolean startTracked = false;
    int width;
    int height;
    List<Integer> pendingProgressEvents;

    VideoModel(BaseModel owner, JSONObject json) {
        this.owner = owner;
        g = owner.getId();
        mediaUrl = json.optString("mediaUrl", null);
        k = json.optString("clickThrough", null);
        m = BaseModel.toMap(json.optJSONObject("clickTrackers"));
        l = BaseModel.toList(json.optJSONArray("impressionUrls"));
        n = BaseModel.toList(json.optJSONArray("errorUrls"));
        trackingEvents = BaseModel.toMap(json.optJSONObject("events"));
        muted = json.optBoolean("muted", false);
        fullscreen = json.optBoolean("fullscreen", false);
        pendingProgressEvents = getProgressEvents();
    }

    String getMediaUrl() {
        return mediaUrl;
    }

    String getVideoPath() {
        return videoPath;
    }

    void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    long getPosition() {
        return position;
    }

    void setPosition(long position) {
        this.position = position;
    }

    boolean isMuted() {
        return muted;
    }

    boolean isFullscreen() {
        return fullscreen;
    }

    boolean isSkipped() {
        return skipped;
    }

    /**
     * Marks the video skipped.
     */
    void markSkipped() {
        skipped = true;
    }

    boolean isStartTracked() {
        return startTracked;
    }

    void setStartTracked(boolean startTracked) {
        this.startTracked = startTracked;
    }

    List<Integer> getPendingProgressEvents() {
        return pendingProgressEvents;
    }

    /**
     * The shares of the video, in percent and rising, at which progress URLs are due; the start
     * is tracked on its own.
     */
    List<Integer> getProgressEvents() {
        List<Integer> events = new ArrayList<>();
        for (String event : AdUtils.offsetEvents) {
            int offset = AdUtils.getEventOffset(event, trackingEvents);
            if (offset > 0) {
                events.add(offset);
            }
        }
        Collections.sort(events);
        return events;
    }

    void setWidth(int width) {
        this.width = width;
    }

    void setHeight(int height) {
        this.height = height;
    }

    /**
     * The provider.
     */
    String getProvider() {
        return owner.getProvider();
    }

    /**
     * URLs of the progress event at that share of the video.
     */
    List<String> getProgressUrls(int percentage) {
        for (String event : AdUtils.offsetEvents) {
            if (AdUtils.getEventOffset(event, trackingEvents) == percentage) {
                return getEventUrls(event);
            }
        }
        return null;
    }

    /**
     * URLs of a named event.
     */
    List<String> getEventUrls(String event) {
        return trackingEvents.get(event);
    }

    /**
     * The owning ad.
     */
    BaseModel getOwner() {
        return owner;
    }

    /**
     * Rewinds after completion.
     */
    void rewind() {
        position = 0L;
    }
}
