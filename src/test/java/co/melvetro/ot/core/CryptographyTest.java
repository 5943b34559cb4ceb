/*
 * Checks the native cryptography through oT.Cryptography. Encryption round-trips with the right
 * key. A wrong key, or the default key on a token it did not make, gives the FAILED_TO_DECRYPT
 * marker. checkValidity accepts a token only for the key that made it.
 */
package co.melvetro.ot.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import co.melvetro.ot.oT;
import java.io.File;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tokens of the native cryptography-jni library, as the API handler and licensing use them. */
@RunWith(RobolectricTestRunner.class)
public class CryptographyTest {

	@BeforeClass
	public static void loadNatives() {
		System.load(new File("target/native", System.mapLibraryName("cryptography-jni")).getAbsolutePath());
	}

	@Test
	public void roundTripAndWrongKey() {
		clsCryptography c = oT.Cryptography;
		String key = c.generateKey(24);
		assertEquals(24, key.length());
		// The non-ASCII letters check that the text survives encoding in both directions.
		String token = c.encrypt("pilot@example.org ÄÖ", key);
		assertNotEquals("pilot@example.org ÄÖ", token);
		assertEquals("pilot@example.org ÄÖ", c.decrypt(token, key));
		assertEquals(c.FAILED_TO_DECRYPT, c.decrypt(token, key + "x"));
		// The one-argument decrypt uses the default key, which did not make this token.
		assertEquals(c.FAILED_TO_DECRYPT, c.decrypt(token));
		assertEquals("stored", c.decrypt(c.encrypt("stored")));   // the default key

		// As the API handler checks a downloaded key: checkValidity(key, val2).
		assertTrue(c.checkValidity(key, c.encrypt("anything", key)));
		// A single extra character in the key is enough to fail.
		assertFalse(c.checkValidity(key + "x", c.encrypt("anything", key)));
	}
}
