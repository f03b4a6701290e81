/*
 * Checks that IdeationDevice takes its type from its name only when a pattern matches the whole
 * name; a longer or shorter near match yields null, as does a null name.
 */
package com.melmelix.wbg.roadsafety.bledevice;

import com.melmelix.wbg.roadsafety.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class IdeationDeviceTest {

    private static String typeOf(String name) {
        return new IdeationDevice(TestHost.app(), "C4:7C:8D:6A:12:34", name, null, null).getDeviceType();
    }

    @Test
    public void deviceTypeIsTheOneWhoseNamePatternMatchesTheWholeName() {
        assertEquals("TenPi", typeOf("MyTag"));
        assertEquals("Minew", typeOf("F4"));
        assertEquals("flic", typeOf("f0a1b2c3"));
        assertNull(typeOf("MyTag2"));
        assertNull(typeOf("f0a1b2c"));
        assertNull(typeOf(null));
    }
}
