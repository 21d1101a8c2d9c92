package com.belbelix.androidsdk;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.WindowManager;

/**
 * Turns raw orientation events into display rotation changes. Starts listening on construction
 * when the device can detect orientation; disable() stops it.
 */
abstract class OrientationChangeListener extends OrientationEventListener {

    private final WindowManager windowManager;
    private int lastRotation;

    OrientationChangeListener(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        lastRotation = windowManager.getDefaultDisplay().getRotation();
        if (canDetectOrientation()) {
            enable();
        }
    }

    /**
     * Called with the new Surface.ROTATION_* value each time the display rotation changes.
     */
    abstract void onRotationChanged(int rotation);

    @Override
    public void onOrientationChanged(int orientation) {
        int rotation = windowManager.getDefaultDisplay().getRotation();
        if (rotation != lastRotation) {
            lastRotation = rotation;
            onRotationChanged(rotation);
        }
    }
}
