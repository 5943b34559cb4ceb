/*
 * Verifies a purchase by turning the base64 key into an RSA public key and checking the
 * SHA1withRSA signature over the purchase JSON's UTF-8 bytes; every failure returns false instead
 * of throwing.
 */
package co.melvetro.api.licensing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that Google Play signed a purchase: the purchase JSON against its signature, with the
 * app's RSA public key (base64 X.509, as the Play Console gives it).
 */
class Security {
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    /**
     * This must match the algorithm the signature was made with, or genuine signatures fail to
     * verify.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Anything missing, or a key or signature that does not decode, counts as not verified.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // Malformed base64 throws IllegalArgumentException, and a bad key spec throws
            // InvalidKeySpecException; both are caught below.
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            // These must be exactly the bytes that were signed, so any change to the JSON text
            // breaks verification.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w("Avia", "Billing: purchase signature not verified: " + e.getMessage());
            return false;
        }
    }
}
