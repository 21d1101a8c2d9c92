/*
 * Holds one ad parsed from the server's JSON and carries it between the AdPool's storage and
 * Android components. fromJson turns missing keys into nulls, empty lists and maps or default
 * flags, and it stamps the time of receipt that isExpired compares against the placement's
 * lifetime. The same object moves as a Base64 string of Java serialization through serialize and
 * deserialize, and inside a Parcel as one Serializable; every object it holds must be serializable
 * for either to work.
 */
package com.belbelix.androidsdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * One ad as the ad server sent it.
 */
public class BaseModel implements Serializable, Parcelable {

    /**
     * Fixed, so that ads AdPool stored before a change of the methods can still be read.
     */
    private static final long serialVersionUID = -414011838664641361L;


    String id;
    String title;
    String description;
    String ctaText;
    Image icon;
    Image image;
    String ratingUrl;
    Image adChoices;
    HashMap<String, String> extras;
    List<String> impressionUrls;
    String clickUrl;
    HashMap<String, List<String>> clickTrackers;
    String trackingInfo;
    String provider;
    /**
     * When the JSON lacks these keys, trackImpression defaults to true and impressionTracked to
     * false.
     */
    boolean trackImpression;
    boolean impressionTracked;
    VideoModel video;
    /**
     * Wall-clock time in milliseconds set by fromJson; isExpired measures the ad's age from it.
     */
    long receivedAt;

    /**
     * Serializable so it is stored along with its ad.
     */
    public static class Image implements Serializable {
        String url;
        String link;

        Image(String url, String link) {
            this.url = url;
            this.link = link;
        }

        public String getUrl() {
            return url;
        }

        public String getLink() {
            return link;
        }
    }

    static BaseModel fromJson(JSONObject json) {
        BaseModel model = new BaseModel();
        // A null fallback keeps absent keys null, unlike icon and image below.
        model.id = json.optString("id", null);
        model.title = json.optString("title", null);
        model.description = json.optString("description", null);
        model.ctaText = json.optString("cta", null);
        // icon and image are always objects; when the key is absent their URL is empty, not null.
        model.icon = new Image(json.optString("icon"), null);
        model.image = new Image(json.optString("image"), null);
        model.ratingUrl = json.optString("rating", null);
        // adChoices stays null without that object, and bindAdChoices then hides its view.
        JSONObject adChoices = json.optJSONObject("adChoices");
        if (adChoices != null) {
            model.adChoices = new Image(adChoices.optString("icon"), adChoices.optString("link", null));
        }
        model.extras = new HashMap<>();
        JSONObject extras = json.optJSONObject("extras");
        // extras is always a map, even without the key; every value is stored in its string form.
        for (Iterator<String> keys = extras == null ? null : extras.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            model.extras.put(key, extras.optString(key));
        }
        // Always a list, empty when the array is missing.
        model.impressionUrls = toList(json.optJSONArray("impressionUrls"));
        model.clickUrl = json.optString("clickUrl", null);
        model.clickTrackers = toMap(json.optJSONObject("clickTrackers"));
        model.trackingInfo = json.optString("trackingInfo", null);
        model.provider = json.optString("provider", null);
        model.trackImpression = json.optBoolean("trackImpression", true);
        model.impressionTracked = json.optBoolean("impressionTracked", false);
        JSONObject video = json.optJSONObject("video");
        if (video != null) {
            // VideoModel receives the model itself as well as its JSON.
            model.video = new VideoModel(model, video);
        }
        model.receivedAt = System.currentTimeMillis();
        return model;
    }

    /**
     * A null array gives an empty list; non-string entries are kept in their string form.
     */
    static List<String> toList(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * Each key maps to the list of its array, and a key whose value is not an array maps to an
     * empty list; a null object gives an empty map.
     */
    static HashMap<String, List<String>> toMap(JSONObject json) {
        HashMap<String, List<String>> map = new HashMap<>();
        for (Iterator<String> keys = json == null ? null : json.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toList(json.optJSONArray(key)));
        }
        return map;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCtaText() {
        return ctaText;
    }

    public Image getIcon() {
        return icon;
    }

    /**
     * The main image.
     */
    public Image getImage() {
        return image;
    }

    public String getRatingUrl() {
        return ratingUrl;
    }

    public Image getAdChoices() {
        return adChoices;
    }

    public HashMap<String, String> getExtras() {
        return extras;
    }

    public boolean hasVideo() {
        return video != null;
    }

    public VideoModel getVideo() {
        return video;
    }

    /**
     * The video could not be had: the ad shows its image instead.
     */
    void onVideoFailed() {
        // After this hasVideo() is false, and bindMedia falls back to the image.
        video = null;
    }

    boolean shouldTrackImpression() {
        return trackImpression;
    }

    /**
     * True when the ad server counted the impression itself.
     */
    boolean isImpressionTracked() {
        return impressionTracked;
    }

    List<String> getImpressionUrls() {
        return impressionUrls;
    }

    String getTrackingInfo() {
        return trackingInfo;
    }

    String getProvider() {
        return provider;
    }

    String getClickUrl() {
        return clickUrl;
    }

    HashMap<String, List<String>> getClickTrackers() {
        return clickTrackers;
    }

    /**
     * Older than the placement's ad lifetime.
     */
    boolean isExpired(String placement) {
        // Age in milliseconds compared with the placement's adLifetime. Example: an ad received
        // 61000 ms ago with a lifetime of 60000 is expired; at exactly 60000 it is not, since the
        // test is strictly greater.
        return System.currentTimeMillis() - receivedAt > DynamicConfiguration.getInteger(placement,
                DynamicConfiguration.Settings.adLifetime);
    }

    String serialize() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(this);
        out.close();
        // NO_WRAP keeps the text on one line, and deserialize decodes with the same flag.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    static BaseModel deserialize(String text) throws IOException, ClassNotFoundException {
        byte[] bytes;
        try {
            // Bad Base64 is rethrown as IOException, so callers handle a single exception type for
            // unreadable stored ads.
            bytes = Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            // The cast throws ClassCastException when the stream holds some other type; the stream
            // is closed either way.
            return (BaseModel) in.readObject();
        } finally {
            in.close();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel carries the whole object through Java serialization, and CREATOR reads it
        // back the same way.
        dest.writeSerializable(this);
    }

    public static final Parcelable.Creator<BaseModel> CREATOR = new Parcelable.Creator<BaseModel>() {
        @Override
        public BaseModel createFromParcel(Parcel source) {
            return (BaseModel) source.readSerializable();
        }

        @Override
        public BaseModel[] newArray(int size) {
            return new BaseModel[size];
        }
    };
}
