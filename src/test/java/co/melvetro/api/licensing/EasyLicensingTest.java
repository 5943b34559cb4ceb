/*
 * Checks that EasyLicensing grants the licence only for a Play purchase whose signature verifies
 * against the public key the subclass returns. Each test signs a purchase JSON with a fresh RSA
 * key and hands it to PlayBillingStandIn. It then builds AppLicensing with either the matching
 * public key or an unrelated one. started() calls initialize and idles the main looper, so every
 * assertion reads the state left by a finished billing query.
 */
package co.melvetro.api.licensing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.vending.billing.PlayBillingStandIn;
import com.caldevan.aviamap.R;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A Play purchase of the licence checked by its signature in the licensing engine, with the app's
 * licence products (as in com.caldevan.aviamap.licensing.Licensing, whose public key is withheld:
 * this copy takes the test's own). The trial is MainActivityTest's. Billing is the Play stand-in:
 * no purchases unless a test adds one.
 */
@RunWith(RobolectricTestRunner.class)
public class EasyLicensingTest {

	/** The app's products; the public key is the test's own, the app's is withheld. No licensing server here. */
	static class AppLicensing extends EasyLicensing {
		final Product pProfessional = new Product("aviamaps_pro", -1, -1, null, Product.eType.Subscription, R.string.licensing_Professional_DefaultPrice, R.string.licensing_Professional_Title, true);
		/**
		 * The licence lists the Professional subscription's SKU. Buying the licence still leaves
		 * Professional unpaid, as the first test checks.
		 */
		final Product pLicense = new Product("aviamap_license", 30, -1, Collections.singletonList(pProfessional.SKU), Product.eType.Product, R.string.licensing_License_DefaultPrice, R.string.licensing_License_Title, true);
		final String publicKey;
		/**
		 * Set by onEveryQueryFinished. started() asserts it, so no test checks permissions before
		 * the purchase query has ended.
		 */
		boolean bQueried = false;

		AppLicensing(String publicKey) { this.publicKey = publicKey; }
		@Override protected String base64EncodedPublicKey() { return publicKey; }
		@Override protected List<Product> getListOfProducts() { return Arrays.asList(pProfessional, pLicense); }
		@Override protected void onEveryQueryFinished(Context context, boolean bQuerySuccessful) { bQueried = true; }
		/**
		 * Returning false keeps every check on billing and the signature alone, with no API call.
		 */
		@Override public boolean useAPI(Context context) { return false; }

		AppLicensing started(Context context) {
			initialize(context, false, null);
			// Idling runs whatever the query posted to the main looper, and after that bQueried
			// must be set.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(bQueried);
			return this;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void loadNatives() {
		System.load(new File("target/native", System.mapLibraryName("cryptography-jni")).getAbsolutePath());
	}

	private static KeyPair keyPair() throws Exception {
		// Makes a fresh 2048-bit RSA pair on every call, so two calls give keys that cannot verify
		// each other's signatures.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** A Play purchase of the licence, signed with the given key, held by the billing stand-in. */
	private void addLicencePurchase(KeyPair signer) throws Exception {
		// The productId equals pLicense's SKU and the packageName is the app's own. The signature
		// covers exactly these characters, so any change to the JSON after signing breaks
		// verification.
		String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"" + context.getPackageName() + "\",\"productId\":\"aviamap_license\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token-1\",\"acknowledged\":false}";
		// Signs with SHA1withRSA over the UTF-8 bytes. The Purchase carries the signature
		// Base64-encoded next to its JSON.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(signer.getPrivate());
		signature.update(json.getBytes(StandardCharsets.UTF_8));
		PlayBillingStandIn.addPurchase(context, BillingClient.SkuType.INAPP, new Purchase(json, Base64.getEncoder().encodeToString(signature.sign())));
	}

	@Test
	public void verifiedPlayPurchasePermitsTheLicence() throws Exception {
		KeyPair key = keyPair();
		addLicencePurchase(key);

		// The public key is passed as Base64 of its X.509 encoding and comes from the same pair
		// that signed the purchase.
		AppLicensing licensing = new AppLicensing(Base64.getEncoder().encodeToString(key.getPublic().getEncoded())).started(context);

		assertTrue(licensing.isPurchased(context, licensing.pLicense));
		assertTrue(licensing.isPermanentlyPermitted(context, licensing.pLicense));
		assertTrue(licensing.isPermitted(context, licensing.pLicense));
		assertFalse(licensing.isPackagePaidFor(context, licensing.pProfessional));
	}

	@Test
	public void purchaseSignedWithAnotherKeyIsRejected() throws Exception {
		addLicencePurchase(keyPair());

		// One fresh pair signed the purchase and a different one is used to check it, so
		// verification must fail.
		AppLicensing licensing = new AppLicensing(Base64.getEncoder().encodeToString(keyPair().getPublic().getEncoded())).started(context);

		// A failed signature leaves the licence neither purchased nor permitted.
		assertFalse(licensing.isPurchased(context, licensing.pLicense));
		assertFalse(licensing.isPermitted(context, licensing.pLicense));
	}
}
