/*
 * Checks how MgSdkConfig.fromJson reads a config, and how product keys are looked up and added.
 */
package com.alrano.android.mgsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class MgSdkConfigTest {

    @Test
    public void fromJsonReadsTheConfigAndTheProductKeyMap() {
        MgSdkConfig config = MgSdkConfig.fromJson(
                "{\"AppKey\":\"k\",\"CallbackId\":\"cb\",\"productIDMap\":{\"gem\":\"p.gem\",\"coin\":\"\"},\"InitialScale\":0.5}");
        assertEquals("k", config.AppKey);
        assertEquals("cb", config.CallbackId);
        assertEquals(0.5f, config.initialScale, 0f);
        assertEquals("p.gem", config.getProductKeyOrOriginalKey("gem"));
        // An empty mapping falls back to the key asked for, as an unmapped key does on the next
        // line.
        assertEquals("coin", config.getProductKeyOrOriginalKey("coin"));
        assertEquals("other", config.getProductKeyOrOriginalKey("other"));
        // Adding a key that is already mapped throws rather than replacing it.
        assertThrows(RuntimeException.class, () -> config.addProductKey("gem", "p.gem2"));
    }

    @Test
    public void fromJsonGivesNullWithoutAppKeyAndScaleOneWithoutInitialScale() {
        // Without AppKey, fromJson returns no config at all.
        assertNull(MgSdkConfig.fromJson("{\"CallbackId\":\"cb\"}"));
        MgSdkConfig config = MgSdkConfig.fromJson("{\"AppKey\":\"k\"}");
        assertEquals(1f, config.initialScale, 0f);
        // A missing CallbackId reads as an empty string, not null.
        assertEquals("", config.CallbackId);
    }
}
