/*
 * Counts an impression once per ad model when its view has stayed visible long enough, then sends
 * the model's impression URLs and tells the controller. track adds a model and view to a buffer
 * and starts a scheduler, which runs checkImpressions again and again off the calling thread. Each
 * pass drops entries that are counted, have a null model or have expired, and stops the scheduler
 * once the buffer is empty. Counted models go into a static list shared by every instance.
 */
package com.belbelix.androidsdk;

import android.text.TextUtils;
import android.view.View;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class ImpressionManager {

    static List<BaseModel> trackedModels =  Collections.synchronizedList(new ArrayList<BaseModel>());
    /**
     * Sends impression URLs off the scheduler thread, three at most at a time.
     */
    ExecutorService executor = Executors.newFixedThreadPool(3);
    List<TrackedImpression> trackingBuffer = Collections.synchronizedList(new ArrayList<TrackedImpression>());
    /**
     * Milliseconds from the end of one check to the start of the next.
     */
    private final static Integer impressionInterval = DynamicConfiguration.getInteger("general",
            DynamicConfiguration.Settings.impressionManagerInterval);

    protected final Runnable checkImpressions = new Runnable() {

        @Override
        public void run() {

            // Iterating a synchronized list needs its own lock. Holding that lock for the whole
            // pass also makes track's add and remove wait until the pass ends.
            synchronized (trackingBuffer) {
                for(Iterator<TrackedImpression> iterator = trackingBuffer.iterator(); iterator.hasNext(); ) {
                    TrackedImpression impression = iterator.next();

                    boolean removeFromTracked = false;
                    if (impression.isViewedLongEnough()) {
                        BaseModel model = impression.getModel();
                        if (model != null) {

                            // An entry for a model already counted is only removed, so each model
                            // reaches its URLs and controller once until clear.
                            if (!trackedModels.contains(model)) {

                                // send the impression urls
                                if (model.getImpressionUrls() != null && model.getImpressionUrls().size() > 0) {
                                    executor.execute(new UrlTracker(impression.model.getImpressionUrls(), model.getTrackingInfo(), "impression"));
                                } else if (!model.isImpressionTracked()) {
                                    BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Impression Urls Not Found ");
                                }

                                trackedModels.add(model);
                                try {
                                    BaseController controller = impression.getController();
                                    if (controller != null)
                                        controller.onImpression(impression.getView(), model);
                                } catch (Exception ex) {
                                    BelbelixLogger.log(BelbelixLogger.Levels.WARN,
                                            "Cannot inform Controller for Impression ", ex);
                                }
                            }

                            removeFromTracked = true;
                        } else {
                            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Could not track impression for null baseModel");
                            removeFromTracked = true;
                        }
                    }

                    // Entries not yet viewed long enough are dropped at the expiration timeout.
                    if (!removeFromTracked) {
                        removeFromTracked = impression.isExpired();
                    }

                    if (removeFromTracked) {
                        iterator.remove();
                    }
                }
                if (trackingBuffer.isEmpty()) {
                    scheduler.stop();
                }
            }
        }

    };

    Scheduler scheduler = new ExecutorScheduler();

    public ImpressionManager(){}

    public void track(BaseController controller, BaseModel baseModel, View view, ViewabilityConfig viewability) throws Exception {

        if (baseModel == null || view == null) return;
        // Models that opt out, or that were already counted, never reach the buffer.
        if (!baseModel.shouldTrackImpression() || trackedModels.contains(baseModel)) return;

        TrackedImpression foundByModel = null;
        TrackedImpression foundByView = null;

        // A copy taken under the list's lock, as checkImpressions removes entries on its thread.
        for(TrackedImpression t: new ArrayList<>(trackingBuffer)) {
            if (TextUtils.equals(t.model.getId(), baseModel.getId())) {
                foundByModel = t;
            }
            if (t.getView() == view) {
                foundByView = t;
            }
        }

        // When nothing matches, a new entry is added. When one entry matches both model and view,
        // it is kept along with its visible-since time. Otherwise both matches are dropped and a
        // fresh entry is added. For example, ad A moving from V1 to V2, where V2 held ad B,
        // removes (A,V1) and (B,V2) and adds (A,V2). With several matches, the last one found is
        // used.
        if (foundByModel == null && foundByView == null) {
            trackingBuffer.add(new TrackedImpression(controller, baseModel, view, viewability));
        } else if (foundByModel != foundByView) {
            trackingBuffer.remove(foundByModel);
            trackingBuffer.remove(foundByView);
            trackingBuffer.add(new TrackedImpression(controller, baseModel, view, viewability));
        }

        // Calling start while the scheduler is running does nothing, so every track may call it.
        scheduler.start();
        BelbelixLogger.log(BelbelixLogger.Levels.INFO, "Added Native Ad in Impression Manager queue");
    }

    boolean isTracked(BaseModel model) {
        return trackedModels.contains(model);
    }

    /**
     * Clearing the static list lets every instance count those models again.
     */
    void clear() {
        try {
            if (scheduler != null) {
                scheduler.stop();
            }
        } catch (Exception ex) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "ImpressionManager, clear scheduleExecutor",
                    ex);
        }

        try {
            if (trackedModels != null) {
                trackedModels.clear();
            }
        } catch (Exception ex) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "ImpressionManager, clear trackedModels",
                    ex);
        }

        try {
            if (trackingBuffer != null) {
                trackingBuffer.clear();
            }
        } catch (Exception ex) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "ImpressionManager, clear trackingBuffer",
                    ex);
        }
    }

    //region Schedulers

    interface Scheduler {
        void start();

        void stop();
    }

    class ExecutorScheduler implements Scheduler {

        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        AtomicBoolean started = new AtomicBoolean(false);
        ScheduledFuture<?> future = null;

        @Override
        public void start() {
            // compareAndSet lets only one caller schedule the task. The first check runs at once
            // and each later one starts impressionInterval ms after the previous one ends, so
            // passes never overlap.
            if (!started.get()) {
                if (started.compareAndSet(false, true)) {
                    try {
                        future = executor.scheduleWithFixedDelay(checkImpressions, 0, impressionInterval, TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                        BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Could not start Impression Service", e);
                    }
                }
            }
        }

        @Override
        public void stop() {
            if (started.get()) {
                // cancel(true) interrupts a pass in progress; stop is also called from inside a
                // pass when the buffer empties.
                if (started.compareAndSet(true, false)) {
                    if (future != null) {
                        future.cancel(true);
                    }
                }
            }
        }
    }


    class ThreadScheduler implements Scheduler {

        boolean running = false;
        Thread thread;

        Runnable loop = new Runnable() {
            @Override
            public void run() {
                // running is read after each pass, so a stop takes effect once the current check
                // ends; the interrupt only cuts the 100 ms sleep short.
                while (true) {
                    // run the impression check and then sleep
                    checkImpressions.run();
                    if (!running) return;
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) { }
                }
            }
        };

        public void start() {
            if (!running) {
                running = true;
                thread = new Thread(loop);
                thread.start();
            }
        }

        public void stop() {
            if (running) {
                running = false;
                thread.interrupt();
            }
        }
    }
    //endregion
}
