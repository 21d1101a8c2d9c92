package com.belbelix.androidsdk;

import android.view.View;
import android.view.ViewGroup;

/**
 * Creates and binds the views of ad rows for an InstreamListController.
 */
abstract class ViewBinder {

    final InstreamListController controller;

    ViewBinder(InstreamListController controller) {
        this.controller = controller;
    }

    abstract View createView(ViewGroup parent);

    abstract View bindView(View view, BaseModel model);

    abstract void recycle();

    abstract boolean hasVideo(View view);
}
