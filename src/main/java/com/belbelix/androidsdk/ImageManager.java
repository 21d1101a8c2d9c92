/*
 * Loads remote images into ImageViews and callbacks, decoding them at reduced size and caching
 * them by URL. load clears the target view and serves cache hits at once. On a miss it wraps the
 * view with a spinner, records the view and callback under the URL, and starts a download unless
 * an earlier request for that URL is still waiting. When a download ends, onImageLoaded or
 * onImageError passes the result to every recorded callback and to the views whose tag still names
 * that URL, then forgets both. After clear, later loads return early, and downloads still running
 * find nothing to update.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class ImageManager implements ImageDownloader.Listener {

    /**
     * Callbacks waiting on each URL. An entry lives only between a request and its download's
     * result, which is how load detects a download already under way.
     */
    protected HashMap<String, List<ImageCallback>> listeners = new HashMap<>();
    /**
     * Views waiting on each URL, held in weak sets so a discarded view is not kept reachable by a
     * pending download.
     */
    protected HashMap<String, Set<ImageView>> viewTargets = new HashMap<>();
    protected WeakReference<Bitmap> defaultBitmapRef = null;
    BitmapCache imageCache;

    /**
     * The shorter side of the screen in pixels; decodeScaled never returns a bitmap wider than
     * this. Zero turns off sampling in calculateInSampleSize.
     */
    static int screenSize;
    private final static int maxBitmapBytes = 2 * 1024 * 1024; // 2MB

    static { // init needed resources statically (only once)
        // Resources.getSystem() needs no Context, so this runs once at class load. Taking the
        // minimum keeps the limit the same in portrait and landscape.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        screenSize = Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * If the system metrics gave zero, the window manager's display is measured instead. The
     * result goes into the static field, so every instance uses it.
     */
    public ImageManager(final Context context){
        imageCache = new BitmapCache(context);
        // in case static fields are not initiated yet
        if (screenSize == 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            screenSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        }
    }

    public static Bitmap loadDefaultBitmap() {
        Bitmap bitmap = null;
        try {
            InputStream in = PlaceholderResources.openDefaultImage();
            bitmap = decodeScaled(in);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }

    /**
     * The whole stream is read into memory because the bytes are decoded twice, first for bounds
     * only and then for pixels. Example at screenSize 1080 with a 4000×3000 image: sampling gives
     * 2, and 48,000,000/4 = 12,000,000 bytes is over budget. The sample then doubles to 4
     * (3,000,000 bytes) and to 8 (750,000 bytes), so the image decodes near 500×375.
     */
    public static Bitmap decodeScaled(final InputStream in) throws IOException {
        if (in == null) return null;

        byte[] bytes = AdUtils.readAll(in);

        //First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        // Calculate inSampleSize
        options.inSampleSize = ImageManager.calculateInSampleSize(options.outWidth, screenSize);

        // keep increasing inSampleSize until the bitmap is 2MB or less
        while (estimateBytes(options) > maxBitmapBytes) {
            options.inSampleSize *= 2;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        // scale down bitmaps that are wider than the screen
        if (bitmap != null && bitmap.getWidth() > screenSize) {
            int height = (screenSize * bitmap.getHeight()) / bitmap.getWidth();
            final Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    screenSize, height, true);
            bitmap.recycle();
            bitmap = scaled;
        }

        return bitmap;
    }

    /**
     * @param options with the 'outWidth', 'outHeight' and 'inSampleSize' attributes set
     * @return an estimate of the bytes the bitmap will need in memory (or already uses)
     * Note: This doesn't support the inDensity properties
     */
    private static long estimateBytes(final BitmapFactory.Options options) {
        // Assumes 4 bytes per pixel and that sampling divides each side by inSampleSize. The long
        // cast stops large dimensions from overflowing int before the division.
        return ((long)4 * options.outWidth * options.outHeight /* bytes per pixel */) / options.inSampleSize /  options.inSampleSize;
    }

    /**
     * Returns the largest power of two that still leaves the width at least screenSize, or 1 when
     * screenSize is 0 or the image fits. For width 4000 at 1080: 2000/1 ≥ 1080 gives 2, then
     * 2000/2 = 1000 stops the loop, so the result is 2.
     */
    public static int calculateInSampleSize(int bmpWidth, int screenSize) {
        int inSampleSize = 1;

        if (screenSize != 0 && bmpWidth > screenSize) {
            final int halfWidth = bmpWidth / 2;
            while ((halfWidth / inSampleSize) >= screenSize) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * With neither target nor callback nothing is recorded, so a later request for the same URL
     * starts its own download even while this one runs.
     */
    public void load(@NonNull final String url){
        load(url, null, null);
    }

    /**
     * @param onLoadCallback callback that gets called every time the image is loaded,
     *                       either instantly or through the download process
     */
    public void load(@NonNull final String url, final @Nullable ImageCallback onLoadCallback){
        load(url, null, onLoadCallback);
    }

    public void load(@NonNull final String url, @NonNull final ImageView target) {
        load(url, target, null);
    }

    /**
     * @param target image view that is automatically set with the downloaded bitmap
     * @param onLoadCallback callback that gets called every time the image is loaded,
     *                        either instantly or through the download process
     */
    public void load(@NonNull final String url, @Nullable final ImageView target,
                     final @Nullable ImageCallback onLoadCallback) {

        // After clear() the cache is null, so the request is dropped and no callback ever runs.
        if (this.imageCache == null) {
            BelbelixLogger.log(BelbelixLogger.Levels.INFO, "Cannot use ImageManager After clear()");
            return;
        }

        if (target != null) {
            // clear any previous image
            target.setImageBitmap(null);
        }

        // On a cache hit, delivery is synchronous on the calling thread, with no progress bar and
        // no download. The tag and a spinner left by an earlier load are updated, so that load's
        // download no longer lands on this view.
        Bitmap bitmap = this.imageCache.get(url);
        if (bitmap != null) {
            if (target != null) {
                target.setTag(url);
                target.setImageBitmap(bitmap);
                removeProgressBar(target);
            }
            if (onLoadCallback != null) {
                onLoadCallback.onLoaded(url, bitmap);
            }
            return;
        }

        // should not create new task if we are already loading the image from listener
        boolean isAlreadyLoading =
                ((listeners != null && listeners.containsKey(url)) ||
                (viewTargets != null && viewTargets.containsKey(url)));

        // show a progress view before actually starting to load the image
        if (target != null && target.getParent() != null ){
            // The spinner is stored as the tag of its wrapper, so a view wrapped by an earlier
            // load reuses that spinner and is not wrapped again. Otherwise addProgressBar wraps
            // the view, and the tag goes on the new wrapper, which is now the view's parent;
            // removeProgressBar looks for exactly that tag.
            ProgressBar progressBar = null;
            if (target.getParent() instanceof View){
                Object tag = ((View)target.getParent()).getTag();
                if (tag instanceof ProgressBar)
                    progressBar = (ProgressBar)tag;
            }
            if (progressBar == null){
                progressBar = (ProgressBar)addProgressBar(target);
                ((View)target.getParent()).setTag(progressBar);
            }
            progressBar.setVisibility(View.VISIBLE);
        }
        // This registration comes after isAlreadyLoading was computed, so this request's own
        // entry cannot suppress its own download. A view without a parent is tracked too.
        if (target != null) {
            trackView(url, target);
        }

        if (onLoadCallback != null) {
            addListener(url, onLoadCallback);
        }

        // Later requests for the URL are served when this download's result is passed out. The
        // thread pool is named on Honeycomb and later so downloads run in parallel, not one by one
        // on AsyncTask's default serial executor.
        if (!isAlreadyLoading) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new ImageDownloader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } else {
                new ImageDownloader(this).execute(url);
            }
        }

    }

    //region Listeners
    protected void addListener(String url, ImageCallback callback) {
        // Duplicates are kept, so a callback registered twice is called twice.
        if (listeners != null) {
            List<ImageCallback> listenerList;
            if (listeners.containsKey(url)) {
                listenerList = listeners.get(url);
            } else {
                listenerList = new ArrayList<ImageCallback>();
            }
            listenerList.add(callback);
            listeners.put(url, listenerList);
        }
    }

    /**
     * A null bitmap means failure and goes to onFailed. An exception from one callback is
     * swallowed so the rest still run. Removing the entry afterwards lets a later cache miss start
     * a fresh download.
     */
    protected void notifyListeners(String url, Bitmap bitmap) {
        List<ImageCallback> listenerList;
        if (listeners != null && listeners.containsKey(url)) {

            listenerList = listeners.get(url);
            for(ImageCallback listener: listenerList) {
                try {
                    if (bitmap != null) {
                        listener.onLoaded(url, bitmap);
                    } else {
                        listener.onFailed(url);
                    }
                } catch (Exception ex) {
                }
            }
            listeners.remove(url);
        }
    }

    //endregion

    protected void trackView(String url, ImageView target) {
        Set<ImageView> targets;
        if (viewTargets != null) {
            if (viewTargets.containsKey(url)) {
                targets = viewTargets.get(url);
            } else {
                targets = Collections.newSetFromMap(new WeakHashMap<ImageView, Boolean>());
            }
            // The URL tag marks the view as waiting on this URL. A later load on the same view
            // overwrites the tag, which is how updateViews skips views that have moved on.
            target.setTag(url);
            targets.add(target);
            viewTargets.put(url, targets);
        }
    }

    protected void updateViews(String url, Bitmap bitmap) {
        if (viewTargets != null && viewTargets.containsKey(url)) {
            Set<ImageView> imageViews = viewTargets.get(url);
            for (ImageView target : imageViews) {
                try {
                    // A view reloaded with another URL keeps its newer image. A tag that is not a
                    // CharSequence throws on the cast, and the catch skips that view.
                    if (target != null && target.getTag() != null
                            && TextUtils.equals((CharSequence)target.getTag(), url)){
                        target.setImageBitmap(bitmap);
                        removeProgressBar(target);
                    }
                } catch (Exception ex) { }
            }
            viewTargets.remove(url);
        }
    }

    //region ImageDownloader.Listener Callbacks
    @Override
    public void onImageLoaded(String url, Bitmap bitmap) {
        // The bitmap is cached before anyone is notified, so a callback that loads the same URL
        // gets a synchronous cache hit.
        if (imageCache != null) {
            this.imageCache.put(url, bitmap);
        }
        notifyListeners(url, bitmap);
        updateViews(url, bitmap);
    }

    @Override
    public void onImageError(String url, String description, Throwable throwable) {
        // Waiting views get the fallback bitmap rather than staying blank; that bitmap can itself
        // be null.
        notifyListeners(url, null);
        updateViews(url, getDefaultBitmap());

        BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Could not load image", throwable, "url", url);
    }
    //endregion

    public void clear() {
        // The cache is nulled first because that is what load checks. A second call throws on the
        // null map and ends in the log.
        try {
            this.imageCache = null;
            listeners.clear();
            listeners = null;
            viewTargets.clear();
            viewTargets = null;

        } catch (Exception ex) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "ImageManager, clear", ex);
        }
    }

    //region ProgressBar

    public View addProgressBar(ImageView target){
        // Puts a RelativeLayout into the target's slot in its parent, at the same index and with
        // the target's layout params. The wrapper holds a centred spinner, with the target centred
        // above it at its own width and height. When the target has no parent, nothing changes and
        // the method returns null.
        ProgressBar progressBar = null;

        if (target != null) {
            ViewGroup parent = (ViewGroup) target.getParent();
            if (parent != null){
                Context context = target.getContext();

                int index = parent.indexOfChild(target);
                ViewGroup.LayoutParams params = target.getLayoutParams();
                parent.removeView(target);

                RelativeLayout container = new RelativeLayout(context);

                try {
                    progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
                } catch (Exception ex) {
                    progressBar = new ProgressBar(context);
                }

                final RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                container.addView(progressBar, progressBarParams);

                // A view that has never been laid out may have no params; WRAP_CONTENT is then
                // used for both the wrapper and the target.
                if (params == null) {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                container.setLayoutParams(params);

                RelativeLayout.LayoutParams targetParams;
                targetParams = new RelativeLayout.LayoutParams(params.width,
                        params.height);
                targetParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                container.addView(target, targetParams);
                parent.addView(container, index);

                container.requestLayout();
                container.setId(target.getId());
            }
        }

        return progressBar;
    }

    /**
     * Undoes addProgressBar. A RelativeLayout parent tagged with its spinner is the wrapper and is
     * replaced by the target, using the wrapper's index and layout params.
     */
    public void removeProgressBar(ImageView target) {
        if (target != null){
            ViewGroup parent = (ViewGroup) target.getParent();
            if (parent instanceof RelativeLayout && parent.getTag() instanceof ProgressBar) {
                // If the wrapper itself has no parent, nothing changes and the target stays inside
                // it with the spinner.
                ViewParent ownerParent = parent.getParent();
                if (ownerParent instanceof  ViewGroup) {
                    int index = ((ViewGroup) ownerParent).indexOfChild(parent);
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    ((ViewGroup)ownerParent).removeView(parent);
                    parent.removeView(target);
                    ((ViewGroup)ownerParent).addView(target , index, params);
                    ((ViewGroup)ownerParent).requestLayout();
                }
            }
        }
    }
    //endregion

    Bitmap getDefaultBitmap() {
        // Reuses the fallback bitmap while the weak reference still holds it, and otherwise
        // decodes it again. An IOException or a null stream gives null, and the next call tries
        // again.
        Bitmap defaultBitmap = null;
        if (defaultBitmapRef != null && defaultBitmapRef.get() != null) {
            defaultBitmap = defaultBitmapRef.get();
        } else {
            try {
                InputStream is = PlaceholderResources.openFallbackImage();
                defaultBitmap = decodeScaled(is);
                defaultBitmapRef = new WeakReference<>(defaultBitmap);
            } catch (IOException ignore) {
                return null;
            }
            defaultBitmap = defaultBitmapRef.get();
        }
        return defaultBitmap;
    }

}
