package com.belbelix.androidsdk;

/**
 * Something, such as a fragment, that tells one listener when it is detached.
 */
interface DetachNotifier {

    void setDetachListener(DetachListener listener);
}
