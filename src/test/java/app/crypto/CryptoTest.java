/*
 * Pins CryptoUtil's behaviour: keys derived per id from a master key, encryption that pads to
 * 32-byte blocks and reads back only under the same key, key-pair hash checks, the
 * password-to-master-key derivation, and the two byte encodings as exact inverses. Runs under
 * Robolectric; MASTER is derived once from a fixed test password and shared by every test.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.Arrays;

import crypto.KeyEncoding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    private static final byte[] MASTER = CryptoUtil.toKeyBytes("secret-key-1");

    @Test
    public void itemDataSurvivesEncryptionOnlyUnderItsOwnKey() {
        // Ids 5 and 6 under the same master key must give different 32-byte keys, so one item's
        // key cannot read another's data.
        byte[] key = CryptoUtil.deriveKey(MASTER, 5);
        byte[] otherItemKey = CryptoUtil.deriveKey(MASTER, 6);
        assertEquals(32, key.length);
        assertFalse(Arrays.equals(key, otherItemKey));
        StringBuilder text = new StringBuilder();
        byte[] encrypted = null;
        // Lengths across several 32-byte blocks and the scramble squares; '|' is the pad escape.
        for (int n = 0; n < 80; n++) {
            // Five characters repeat, so the growing text mixes plain letters, a non-ASCII letter,
            // the pad escape, a digit and spaces at every length from 1 to 80.
            text.append("a|ä9 ".charAt(n % 5));
            encrypted = CryptoUtil.encrypt(key, text.toString());
            // Whatever the text length, the ciphertext length is a whole number of 32-byte blocks.
            assertEquals(0, encrypted.length % 32);
            assertEquals(text.toString(), CryptoUtil.decrypt(key, encrypted));
        }
        // Empty text must come back as empty text.
        assertEquals("", CryptoUtil.decrypt(key, CryptoUtil.encrypt(key, "")));
        // Nothing checks integrity, so only a long text shows that a wrong key can't read it back.
        assertNotEquals(text.toString(), CryptoUtil.decrypt(otherItemKey, encrypted));
    }

    @Test
    public void keyPairVerifiesOnlyTheKeyItWasMadeWith() {
        String[] pair = CryptoUtil.createKeyPair(MASTER);
        // pair[0] has 64 characters; checkHash accepts the pair only with the master key it was
        // made from, and fails once two characters are cut from the front of pair[0].
        assertEquals(64, pair[0].length());
        assertTrue(CryptoUtil.checkHash(pair[0], pair[1], MASTER));
        assertFalse(CryptoUtil.checkHash(pair[0], pair[1], CryptoUtil.toKeyBytes("secret-key-2")));
        assertFalse(CryptoUtil.checkHash(pair[0].substring(2), pair[1], MASTER));
    }

    @Test
    public void masterKeyIsSha256ThenSha512Stretched() throws Exception {
        // Pins the derivation as written, so existing databases stay readable.
        byte[] expected = new byte[32];
        // Password bytes at the start of a 32-byte buffer filled with 1, then hashed repeatedly
        // with SHA-256.
        Arrays.fill(expected, (byte) 1);
        System.arraycopy("abc".getBytes(), 0, expected, 0, 3);
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        for (int i = 0; i < 379; i++) {
            expected = sha256.digest(expected);
        }
        // The 32-byte result is written twice into 64 bytes, which are then hashed repeatedly with
        // SHA-512.
        byte[] mixed = new byte[64];
        System.arraycopy(expected, 0, mixed, 0, 32);
        System.arraycopy(expected, 0, mixed, 32, 32);
        MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
        for (int i = 0; i < 379; i++) {
            mixed = sha512.digest(mixed);
        }
        // Bytes 8 to 39 of the final 64-byte digest, 32 bytes, must equal toKeyBytes("abc").
        assertArrayEquals(Arrays.copyOfRange(mixed, 8, 40), CryptoUtil.toKeyBytes("abc"));
    }

    @Test
    public void passwordOver32BytesCountsInFull() {
        // Two passwords that share their first 32 characters must still give different keys, so
        // characters past the 32nd count.
        String first32 = "0123456789abcdef0123456789abcdef";
        assertFalse(Arrays.equals(CryptoUtil.toKeyBytes(first32 + "x"), CryptoUtil.toKeyBytes(first32 + "y")));
    }

    @Test
    public void encodingsAreExactInverses() {
        // Every byte value 0 to 255, so each must survive encode then decode through ByteEncoding
        // and KeyEncoding alike.
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        assertArrayEquals(all, ByteEncoding.decode(ByteEncoding.encode(all)));
        assertArrayEquals(all, KeyEncoding.decode(KeyEncoding.encode(all)));
        assertArrayEquals(MASTER, KeyEncoding.decode(KeyEncoding.encode(MASTER)));
    }
}
