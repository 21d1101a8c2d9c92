/*
 * Receives each carousel item with its view, its position and the item count.
 */
package com.belbelix.androidsdk;

import android.view.View;

interface CarouselListener {

    void onBindItem(View view, BaseModel item, int position, int size);
}
