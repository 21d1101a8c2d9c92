package com.belbelix.androidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import adserver.StubAdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the stand-in ad server on this machine and points the SDK at it through its stored
 * configuration; clears the SDK's process-wide state between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected StubAdServer server;
    protected ActivityController<Activity> activityController;
    protected Activity activity;

    @Before
    public void startServer() throws Exception {
        BelbelixSdk.instance = null;
        AdPool.MemoryAdCache.adsByPlacement.clear();
        ImpressionManager.trackedModels.clear();
        server = new StubAdServer(0);
        BelbelixSdk.getInstance(RuntimeEnvironment.getApplication(), null);
        configure(new JSONObject());
        activityController = Robolectric.buildActivity(Activity.class).setup();
        activity = activityController.get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Stores a configuration whose "general" section holds the given settings and the server.
     */
    protected void configure(JSONObject general) throws Exception {
        general.put("adServerUrl", server.getAdUrl());
        DynamicConfiguration.update(new JSONObject().put("version", "test").put("general", general));
    }

    /**
     * Runs the main looper until the condition holds, letting background work finish.
     */
    protected static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }
}
