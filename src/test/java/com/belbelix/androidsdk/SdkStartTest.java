/*
 * Checks SDK start-up from a configuration stored in SharedPreferences before the singleton is
 * built: its version and settings are read, the layout cache comes up, and the device UUID
 * persists. It also checks KeyValueStore's lookup rules.
 */
package com.belbelix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    @Test
    public void sdkStartsWithStoredConfigurationAndKeepsItsUuid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The configuration is committed and the singleton reset first, so getInstance reads the
        // stored JSON during start-up.
        context.getSharedPreferences("DynamicConfiguration", Context.MODE_PRIVATE).edit()
                .putString("config", "{\"version\":\"7\",\"general\":{\"carouselLength\":3}}").commit();
        BelbelixSdk.instance = null;

        BelbelixSdk sdk = BelbelixSdk.getInstance(context, null);
        // Later calls return the same instance even with a null context.
        assertSame(sdk, BelbelixSdk.getInstance(null, null));
        assertEquals("7", DynamicConfiguration.getConfigVersion());
        assertEquals(3, (int) DynamicConfiguration.getInteger("list", DynamicConfiguration.Settings.carouselLength));
        assertNotNull(LayoutCache.getInstance());
        assertNull(LayoutCache.getInstance().getLayout(context, "list"));
        LayoutCache.getInstance().save("list", new JSONObject("{\"layouts\":[{\"meta\":{\"orientation\":\"GENERIC\"}}]}"));
        assertNotNull(LayoutCache.getInstance().getLayout(context, "list"));

        String uuid = sdk.getController().getUuid();
        assertNotNull(uuid);
        // With the static UUID cleared, a new DeviceInfo has to read the stored one, which must
        // match.
        DeviceInfo.uuid = null;
        assertEquals(uuid, new DeviceInfo(context, null).getUuid());
    }

    @Test
    public void keyValueStoreAnswersMissingKeysWithTheKey() {
        // A missing key returns the key itself, while a key stored with null returns null. The
        // primary list is mutable, and the secondary list stays separate.
        KeyValueStore store = new KeyValueStore();
        store.put("a", "1");
        store.put("b", null);
        assertEquals("1", store.get("a"));
        assertNull(store.get("b"));
        assertEquals("c", store.get("c"));
        store.getPrimary().add("x");
        assertEquals("x", store.getPrimary().get(0));
        assertEquals(0, store.getSecondary().size());
    }
}
