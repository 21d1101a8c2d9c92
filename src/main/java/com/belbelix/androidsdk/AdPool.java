/*
 * Keeps a pool of ad models for each placement. The pool is backed either by SharedPreferences or
 * by an in-memory map shared across the process, and the constructor picks one from the "general"
 * persistentAdPooling setting. AdPool passes saves, removals and reads on to that AdStore. Both
 * stores key ads by getId(). Both also drop ads that report isExpired for their placement while
 * reading, so getAds returns only unexpired ads and shrinks the stored pool as a side effect.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

class AdPool {

    AdStore store;

    AdPool(Context context, String name) {
        // The store is picked once for each AdPool instance, so changing the setting later does
        // not switch the store of an existing pool.
        if (DynamicConfiguration.getBoolean("general", DynamicConfiguration.Settings.persistentAdPooling)) {
            store = new PersistentAdCache(context, name);
        } else {
            store = new MemoryAdCache(name);
        }
    }

    void saveAds(List<BaseModel> ads) {
        store.saveAll(ads);
    }

    void removeAd(BaseModel ad) {
        // A null ad is logged and ignored rather than passed on, because both stores call getId()
        // on the ad they remove.
        if (ad == null) {
            BelbelixLogger.log(true, BelbelixLogger.Levels.ERROR,
                    "Could not remove null ad from adPooling", null);
        } else {
            store.removeAd(ad);
        }
    }

    List<BaseModel> getAds() {
        return store.getAll();
    }

    interface AdStore {
        void saveAll(List<BaseModel> ads);

        void removeAd(BaseModel ad);

        List<BaseModel> getAll();
    }

    /**
     * Writes each ad as a serialized string into a private SharedPreferences file named after the
     * placement, with one entry per ad id; for example, placement "feed" uses the file
     * "AdPoolingCache_feed".
     */
    static class PersistentAdCache implements AdStore {
        private static final String cachePrefix = "AdPoolingCache";
        private String placement;
        private SharedPreferences preferences;

        PersistentAdCache(Context context, String placement) {
            this.placement = placement;
            preferences = context.getSharedPreferences(cachePrefix + '_' + placement, Context.MODE_PRIVATE);
        }

        @Override
        public void saveAll(List<BaseModel> ads) {
            final SharedPreferences.Editor editor = preferences.edit();
            for (BaseModel ad : ads) {
                try {
                    // Ads with the same id overwrite each other, so only the last copy of a
                    // duplicate is kept. An ad that fails to serialize is logged and skipped, and
                    // the rest are still written.
                    editor.putString(ad.getId(), ad.serialize());
                } catch (IOException e) {
                    BelbelixLogger.log(true, BelbelixLogger.Levels.ERROR,
                            "Could not save from adPooling", null);
                }
            }
            // All the puts from this loop are committed together, asynchronously, by this single
            // apply().
            editor.apply();
        }

        @Override
        public void removeAd(BaseModel ad) {
            preferences.edit().remove(ad.getId()).apply();
        }

        @Override
        public List<BaseModel> getAll() {
            List<BaseModel> ads = new ArrayList<>();
            // Every value in the file is cast to String, so the file is expected to hold only the
            // serialized strings written by saveAll.
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                try {
                    BaseModel ad = BaseModel.deserialize((String) entry.getValue());
                    if (ad.isExpired(placement)) {
                        BelbelixLogger.log(BelbelixLogger.Levels.WARN, "Ad has expired", null,
                                "id", ad.getId(), "placement", placement);
                        // An expired ad is deleted from the file and left out of the returned
                        // list.
                        preferences.edit().remove(ad.getId()).apply();
                    } else {
                        ads.add(ad);
                    }
                } catch (IOException | ClassNotFoundException ex) {
                    BelbelixLogger.log(true, BelbelixLogger.Levels.ERROR,
                            "Fail to load ad from adPooling", null);
                }
            }
            return ads;
        }
    }

    static class MemoryAdCache implements AdStore {
        /**
         * Because this map is static, every MemoryAdCache with the same placement name shares one
         * list for the life of the process, so ads outlive the AdPool that saved them.
         */
        static HashMap<String, List<BaseModel>> adsByPlacement = new HashMap<>();
        String placement;

        public MemoryAdCache(String placement) {
            this.placement = placement;
        }

        @Override
        public void saveAll(List<BaseModel> ads) {
            // Appends without checking ids, so saving the same ad twice stores two entries;
            // removeAd later drops both.
            getPlacementAds().addAll(ads);
        }

        @Override
        public void removeAd(BaseModel ad) {
            final ListIterator<BaseModel> iterator = getPlacementAds().listIterator();
            while (iterator.hasNext()) {
                final BaseModel stored = iterator.next();
                // Every stored ad with a matching id is removed, not just the first.
                // TextUtils.equals also treats two null ids as equal.
                if (TextUtils.equals(stored.getId(), ad.getId())) {
                    iterator.remove();
                }
            }
        }

        @Override
        public List<BaseModel> getAll() {
            final List<BaseModel> ads = getPlacementAds();
            final ListIterator<BaseModel> iterator = ads.listIterator();
            while (iterator.hasNext()) {
                final BaseModel ad = iterator.next();
                if (ad.isExpired(placement)) {
                    BelbelixLogger.log(BelbelixLogger.Levels.WARN, "Ad has expired", null,
                            "id", ad.getId(), "placement", placement);
                    iterator.remove();
                }
            }
            // Returns the shared list from the map itself, so a caller that changes the returned
            // list changes the pool.
            return ads;
        }

        List<BaseModel> getPlacementAds() {
            // The list for a placement is created on first use, so a new placement starts with an
            // empty pool.
            if (!adsByPlacement.containsKey(placement)) {
                adsByPlacement.put(placement, new ArrayList<BaseModel>());
            }
            return adsByPlacement.get(placement);
        }
    }
}
