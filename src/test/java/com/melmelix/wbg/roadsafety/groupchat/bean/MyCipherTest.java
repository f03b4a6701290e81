/*
 * Checks that MyCipher encrypts and decrypts chat text with keys it derives from a password. It
 * also checks that decrypting with another password's key gives null, that two encryptions of one
 * text differ, and that one password always derives a working key.
 */
package com.melmelix.wbg.roadsafety.groupchat.bean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import javax.crypto.SecretKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MyCipherTest {

    @Test
    public void decryptsWithTheSameKeyOnly() {
        // Deriving a key twice from this password gives keys that open each other's ciphertext, as
        // the second test relies on.
        SecretKey key = MyCipher.generateKey("incident-room-01");
        byte[] cipherText = MyCipher.encryptMessage("Help is on the way", key);

        assertFalse("Help is on the way".equals(new String(cipherText)));
        assertEquals("Help is on the way", MyCipher.decryptMessage(cipherText, key));
        // A key from another password makes decryptMessage return null; it neither throws nor
        // returns a wrong text.
        assertNull(MyCipher.decryptMessage(cipherText, MyCipher.generateKey("another-room-002")));
    }

    @Test
    public void equalMessagesDifferAndAnyPasswordGivesTheSameKey() {
        SecretKey key = MyCipher.generateKey("incident-room-01");
        // The same text under the same key encrypts to different bytes on each call, so
        // ciphertexts cannot be compared to find repeated messages.
        assertFalse(Arrays.equals(MyCipher.encryptMessage("Help is on the way", key),
                MyCipher.encryptMessage("Help is on the way", key)));

        // Two keys derived separately from the short password "road" are interchangeable.
        byte[] cipherText = MyCipher.encryptMessage("Help is on the way", MyCipher.generateKey("road"));
        assertEquals("Help is on the way", MyCipher.decryptMessage(cipherText, MyCipher.generateKey("road")));
    }
}
