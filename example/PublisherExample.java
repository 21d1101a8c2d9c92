/*
 * Runs a publisher Activity under Robolectric against a local StubAdServer and prints what it
 * shows: the list rows, with ad rows marked, and the view stacked over the content. The test sets
 * the configuration's ad server URL before it builds the Activity, so the InstreamAdapter and
 * CarouselController made in onCreate send their requests there. It then pumps the main looper
 * until the adapter holds more rows than there are capitals and a second view sits in the content,
 * or twenty seconds pass. Last, it clicks the text "Close" and reports whether the listener heard
 * the close.
 */
import static org.robolectric.Shadows.shadowOf;

import adserver.StubAdServer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelix.androidsdk.BelbelixSdk;
import com.belbelix.androidsdk.CarouselController;
import com.belbelix.androidsdk.DynamicConfiguration;
import com.belbelix.androidsdk.InstreamAdListener;
import com.belbelix.androidsdk.InstreamAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK as a publisher uses it: ads woven into a list, and a carousel interstitial shown when
 * its ads are ready. Run under Robolectric against the stand-in ad server:
 * mvn -q test -Dtest=PublisherExample
 */
@RunWith(RobolectricTestRunner.class)
public class PublisherExample {

    /** What a publisher writes. */
    public static class CapitalsActivity extends Activity {
        /**
         * Twelve content rows; the test takes any adapter count above this length as a sign that
         * ad rows were added.
         */
        static final String[] CAPITALS = {"Paris", "Rome", "Madrid", "Lisbon", "Berlin", "Vienna",
                "Prague", "Warsaw", "Oslo", "Dublin", "Athens", "Sofia"};
        ListView list;
        InstreamAdapter adapter;
        CarouselController carousel;
        boolean carouselClosed;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            list = new ListView(this);
            setContentView(list);
            // Wraps the plain ArrayAdapter, so the ListView sees the capitals plus any rows the
            // wrapper adds.
            adapter = new InstreamAdapter(
                    new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, CAPITALS),
                    this, "publisher-1", "list");
            list.setAdapter(adapter);

            carousel = new CarouselController(this, "carousel", "interstitial");
            // The listener is set before loadAd because its loaded callback is what shows the
            // carousel.
            carousel.setAdListener(new InstreamAdListener() {
                @Override
                public void onAdLoaded() {
                    // The display only happens when the controller reports itself ready.
                    if (carousel.isReady()) {
                        carousel.tryDisplayAd();
                    }
                }

                @Override
                public void onAdClosed() {
                    // The test reads this flag after it clicks Close.
                    carouselClosed = true;
                }
            });
            carousel.loadAd();
        }
    }

    @Test
    public void run() throws Exception {
        StubAdServer server = new StubAdServer(0);
        // The SDK singleton must exist before the configuration is changed and before any
        // controller is built; the update sends later requests to the local server.
        BelbelixSdk.getInstance(RuntimeEnvironment.getApplication(), null);
        DynamicConfiguration.update(new JSONObject()
                .put("general", new JSONObject().put("adServerUrl", server.getAdUrl())));
        CapitalsActivity activity = Robolectric.buildActivity(CapitalsActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // A twenty-second deadline, so the loop ends even if no ads arrive.
        long end = System.currentTimeMillis() + 20000;
        // Keeps waiting while there are no ad rows (count at most 12) or nothing stacked over the
        // list (fewer than 2 children).
        while ((activity.adapter.getCount() <= CapitalsActivity.CAPITALS.length
                || content.getChildCount() < 2) && System.currentTimeMillis() < end) {
            // Idling runs the callbacks posted to the main thread, where loads are delivered; the
            // sleep gives the network thread time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        System.out.println("List rows:");
        for (int i = 0; i < activity.adapter.getCount(); i++) {
            View row = activity.adapter.getView(i, null, activity.list);
            // A row whose item id is -1 is printed as an ad.
            System.out.println("  " + i + ": " + (activity.adapter.getItemId(i) == -1 ? "[ad] " : "") + texts(row));
        }
        // The last child of the content view is taken as the carousel, because it was added after
        // the list.
        View carousel = content.getChildAt(content.getChildCount() - 1);
        System.out.println("Carousel over the list: " + texts(carousel));
        // findButton gives null when no view reads Close, and the click would then throw.
        findButton(carousel, "Close").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first child is the list, so the child count minus one is what is left stacked over
        // it.
        System.out.println("Carousel closed: " + activity.carouselClosed
                + ", views over the content: " + (content.getChildCount() - 1));
        server.stop();
    }

    /**
     * Joins the text of every TextView under the view, depth first, each followed by a space. A
     * view that is neither a TextView nor a ViewGroup gives an empty string.
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string. Buttons match
     * too, since Button is a TextView. Returns null when nothing matches.
     */
    static View findButton(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findButton(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
