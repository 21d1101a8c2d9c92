package com.belbelix.androidsdk;

/**
 * Told when the fragment it was given to has been detached.
 */
interface DetachListener {

    void onDetached();
}
