/*
 * Checks InstreamAdapter, which wraps a publisher ArrayAdapter and inserts ads loaded from the
 * test server into a ListView. A shared listener appends load and failure events to `events`.
 * `rows` builds the publisher data, and `show` attaches the adapter to a tall list. `await` from
 * the base class runs the main looper until a condition holds. The tests cover the bid request
 * body, how merged positions map back to publisher rows, the spacing rules kept by the inner
 * controller, and the no-fill, disabled and XML-layout paths.
 */
package com.belbelix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class InstreamAdapterTest extends SdkTestBase {

    /**
     * Events are appended in arrival order, and a failure is stored as "failed " plus the error,
     * so the exact string "[loaded, failed NO_FILL]" can be compared later.
     */
    final List<String> events = new ArrayList<>();
    final InstreamAdListener listener = new InstreamAdListener() {
        @Override
        public void onAdLoaded() {
            events.add("loaded");
        }

        @Override
        public void onAdFailed(AdError error) {
            events.add("failed " + error);
        }
    };

    /**
     * Each row is "row i", so an assertion can tell which publisher item a merged position
     * resolved to.
     */
    ArrayAdapter<String> rows(int count) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            rows.add("row " + i);
        }
        return new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows);
    }

    ListView show(InstreamAdapter adapter) {
        ListView list = new ListView(activity);
        // A 480 by 4000 content area lets the list lay out many rows at once rather than only a
        // few.
        activity.setContentView(list, new ViewGroup.LayoutParams(480, 4000));
        list.setAdapter(adapter);
        return list;
    }

    /**
     * Reads the title, or for any other name the call-to-action text, from the DynamicViewHolder
     * kept in the view's tag; the cast fails if the view is not an ad view.
     */
    static String text(View view, String idName) {
        DynamicAdView.DynamicViewHolder holder = (DynamicAdView.DynamicViewHolder) view.getTag();
        return idName.equals("title") ? holder.titleView.getText().toString()
                : holder.ctaView.getText().toString();
    }

    @Test
    public void publisherListGetsAdsFromTheServer() throws Exception {
        ArrayAdapter<String> publisher = rows(20);
        InstreamAdapter adapter = new InstreamAdapter(publisher, activity, "pub-7", "list");
        adapter.setAdListener(listener);
        final ListView list = show(adapter);
        // At least 23 items means the 20 rows plus three or more ads.
        await(() -> events.contains("loaded") && list.getAdapter().getCount() >= 23);

        JSONObject request = new JSONObject(server.getBidRequests().get(0));
        assertEquals("list", request.getJSONObject("placement").getString("name"));
        // With default spacing over 20 rows the request asks for 4 slots, matching getMaxAdCount
        // in the next test.
        assertEquals(4, request.getJSONObject("placement").getInt("slots"));
        assertEquals("pub-7", request.getJSONObject("meta").getString("mediationAdapter"));

        // Ads use a view type one past the publisher's range: publisher types run from 0 to
        // getViewTypeCount() - 1.
        assertEquals(publisher.getViewTypeCount(), adapter.getItemViewType(1));
        // Ads sit at merged positions 1 and 6, so the merged list is row 0, ad, rows 1 to 4, ad,
        // row 5 and so on; ad items report id -1.
        assertEquals(-1, adapter.getItemId(6));
        View ad = adapter.getView(1, null, list);
        assertEquals("Stub List Ad 1", text(ad, "title"));
        assertEquals("row 0", adapter.getItem(0));
        assertEquals("row 1", adapter.getItem(2));
        assertEquals("row 5", adapter.getItem(7));
        assertEquals("row 5", ((TextView) adapter.getView(7, null, list)).getText().toString());
        // Merged position 9 is row 7, and the publisher's own id for it, its index 7, passes
        // through.
        assertEquals(7, adapter.getItemId(9));

        ad.performClick();
        await(() -> activity.getFragmentManager().getFragments().get(0) instanceof RedirectFragment);

        // ArrayAdapter.add notifies observers, so the merged count is recomputed; with only 5
        // rows, no more than one ad fits.
        publisher.clear();
        for (int i = 0; i < 5; i++) {
            publisher.add("new " + i);
        }
        assertTrue(adapter.getCount() <= 6);
    }

    @Test
    public void placementRulesMapPositionsAndCountSlots() throws Exception {
        InstreamAdapter adapter = new InstreamAdapter(rows(20), activity, "pub", "list");
        InstreamListController controller = adapter.innerController;
        assertEquals(4, controller.getMaxAdCount());
        BaseModel ad = BaseModel.fromJson(new JSONObject("{\"id\":\"x\"}"));
        // Ads are placed by hand at merged positions 1 and 6. Then 0 maps to row 0, 5 maps to 4
        // (one ad before it), 8 maps to 6 (two ads before it), and the count is 20 + 2.
        controller.adsByPosition.put(1, ad);
        controller.adsByPosition.put(6, ad);
        assertEquals(0, controller.toOriginalPosition(0));
        assertEquals(4, controller.toOriginalPosition(5));
        assertEquals(6, controller.toOriginalPosition(8));
        assertEquals(22, adapter.getCount());

        ListView list = show(adapter);
        // A negative start leaves the frequency at 5. A negative frequency still applies the
        // start. Valid arguments (2, 3) give a frequency of 4.
        adapter.setAdSpacing(-1, 3);
        assertEquals(5, controller.positionFrequency);
        adapter.setAdSpacing(3, -1);
        assertEquals(3, controller.positionStart);
        assertEquals(5, controller.positionFrequency);
        // After the spacing change the placed ads are dropped (asserted empty below), so the list
        // is back to the 20 rows.
        assertEquals(20, list.getCount());
        adapter.setAdSpacing(2, 3);
        assertEquals(2, controller.positionStart);
        assertEquals(4, controller.positionFrequency);
        assertTrue(controller.adsByPosition.isEmpty());
        adapter.setAdSpacing(0, 0);
        // Zero spacing still allows one ad.
        assertEquals(1, controller.getMaxAdCount());
        adapter.setAdSpacing(1, 4);

        controller.adsByPosition.put(21, ad);
        controller.adsByPosition.put(1, ad);
        // Of two hand-placed entries, only one is expected to survive trimming under spacing (1,
        // 4).
        controller.trimAds();
        assertEquals(1, controller.adsByPosition.size());

        controller.setAdListener(listener);
        // An empty successful load still reports "loaded" and leaves 4 slots; a failure sets the
        // slot count to -1 and reports NO_FILL.
        controller.onAdsLoaded(true, new ArrayList<BaseModel>());
        assertEquals(4, (int) controller.availableSlots);
        controller.onAdsFailed(null, AdError.NO_FILL, null);
        assertEquals(-1, (int) controller.availableSlots);
        assertEquals("[loaded, failed NO_FILL]", events.toString());

        adapter.setAdSpacing(6, 4);
        controller.adPool.add(ad);
        // With start 6 and one pooled ad, position 6 qualifies as an ad position and position 1
        // does not.
        assertFalse(controller.isAdPosition(1));
        assertTrue(controller.isAdPosition(6));
    }

    @Test
    public void noFillDisabledAndXmlLayouts() throws Exception {
        // This placement name gets no fill from the server, so the count stays at the 20 rows.
        InstreamAdapter empty = new InstreamAdapter(rows(20), activity, "pub", "nothing-here");
        empty.setAdListener(listener);
        show(empty);
        await(() -> events.contains("failed NO_FILL"));
        assertEquals(20, empty.getCount());

        InstreamAdapter off = new InstreamAdapter(rows(20), activity, "pub", "list");
        // A disabled adapter must not request ads even when the list asks for a view type. The
        // sleep gives background work time, and the single recorded request is the one from the
        // adapter above.
        off.setEnabled(false);
        off.getItemViewType(1);
        Thread.sleep(300);
        assertEquals(1, server.getBidRequests().size());

        InstreamAdapter xml = new InstreamAdapter(rows(20), activity, "pub", "list");
        // An XML row layout is used instead of the dynamic one, with text1 as the title. Hidden
        // ads still take a row, but that row is GONE.
        xml.setLayoutIds(android.R.layout.activity_list_item, android.R.id.icon, android.R.id.text1, -1, -1, -1);
        xml.setAdsVisible(false);
        xml.setAdListener(listener);
        ListView list = show(xml);
        await(() -> events.contains("loaded") && xml.getCount() > 20);
        View row = xml.getView(1, null, list);
        assertEquals("Stub List Ad 1", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(View.GONE, row.getVisibility());
        // Once the icon id is passed in a different slot of the controller's layout ids, the icon
        // view is expected to be GONE.
        xml.innerController.setLayoutIds(android.R.layout.activity_list_item, -1, -1, android.R.id.icon, -1, android.R.id.text1, -1, -1);
        assertEquals(View.GONE, xml.getView(1, null, list).findViewById(android.R.id.icon).getVisibility());
        // clearAds removes the inserted ads from both the adapter and the list, and leaves the
        // controller disabled.
        xml.clearAds();
        assertEquals(20, xml.getCount());
        assertEquals(20, list.getCount());
        assertFalse(xml.innerController.enabled);
    }
}
