/*
 * Checks InstreamRecyclerAdapter, which merges ads into a publisher's RecyclerView.Adapter. Rows
 * is a minimal publisher whose item count can be changed and then announced through the usual
 * notify calls. The test then follows ad placement, position mapping, disabling of loading, and
 * release.
 */
package com.belbelix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class InstreamRecyclerAdapterTest extends SdkTestBase {

    /**
     * `count` is a plain field so the test can shrink or grow the data before notifying.
     */
    static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        int count = 20;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("row " + position);
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    @Test
    public void recyclerViewGetsAdsAmongThePublishersItems() throws Exception {
        final List<String> events = new ArrayList<>();
        Rows rows = new Rows();
        final InstreamRecyclerAdapter adapter = new InstreamRecyclerAdapter(rows, activity, "list", "native");
        // Asking for sandbox ads makes the bid request carry meta.sandbox = true. Placement (2, 3)
        // puts the first ad at position 2.
        adapter.requestAds(true, "puzzle");
        adapter.setPlacement(2, 3);
        adapter.setLayout(new InstreamAdListener() {
            @Override
            public void onAdLoaded() {
                events.add("loaded");
            }
        });
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(view, new ViewGroup.LayoutParams(480, 4000));
        view.setAdapter(adapter);
        await(() -> events.contains("loaded") && adapter.getItemCount() >= 23);

        JSONObject meta = new JSONObject(server.getBidRequests().get(0)).getJSONObject("meta");
        assertTrue(meta.getBoolean("sandbox"));
        // Ads use view type Integer.MAX_VALUE. With one ad before it, adapter position 5 maps to
        // data position 4, shown as "row 4".
        assertEquals(Integer.MAX_VALUE, adapter.getItemViewType(2));
        assertEquals(4, adapter.toDataPosition(5));
        RecyclerView.ViewHolder ad = view.findViewHolderForAdapterPosition(2);
        TextView title = ((DynamicAdView.DynamicViewHolder) ad.itemView.getTag()).titleView;
        assertEquals("Stub List Ad 1", title.getText().toString());
        assertEquals("row 4", ((TextView) view.findViewHolderForAdapterPosition(5).itemView).getText());

        // With loading off, shrinking to 3 rows leaves at most one ad, and the request count must
        // not change.
        adapter.setLoadingEnabled(false);
        int requests = server.getBidRequests().size();
        rows.count = 3;
        rows.notifyDataSetChanged();
        await(() -> adapter.getItemCount() <= 4);
        view.setAdapter(adapter);
        await(() -> view.getChildCount() == adapter.getItemCount());
        assertEquals(requests, server.getBidRequests().size());
        // After release the adapter shows only publisher rows, yet later publisher notifications
        // still reach the RecyclerView.
        adapter.release();
        assertEquals(3, adapter.getItemCount());
        await(() -> view.getChildCount() == 3);
        rows.count = 5;
        rows.notifyItemRangeInserted(3, 2);
        await(() -> view.getChildCount() == 5);
    }
}
