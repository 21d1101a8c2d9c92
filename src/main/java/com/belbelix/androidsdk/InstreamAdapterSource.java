package com.belbelix.androidsdk;

/**
 * The publisher's list as an InstreamListController sees it.
 */
interface InstreamAdapterSource {

    void refresh();

    int getOriginalCount();

    long getOriginalItemId(int position);

    int getOriginalItemViewType(int position);

    /**
     * Also the view type of the ad rows, so it must differ from every type of the list's own.
     */
    int getOriginalViewTypeCount();
}
