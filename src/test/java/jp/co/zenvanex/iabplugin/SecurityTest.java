/*
 * Signs a product JSON string with a fresh 2048-bit RSA key using SHA1withRSA, then checks that
 * Security.INSTANCE.verifyPurchase accepts only that exact data, signature and matching Base64
 * public key. Tampered data, a different key, text that is not Base64, and empty key or signature
 * all yield false rather than an exception.
 */
package jp.co.zenvanex.iabplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;

/**
 * Security accepts a purchase only when its signature verifies with the app's key.
 */
public class SecurityTest {

    @Test
    public void onlyAValidSignatureWithTheRightKeyVerifies() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final KeyPair keys = generator.generateKeyPair();
        final String data = "{\"productId\":\"coins_100\"}";
        final Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        final String signature = Base64.getEncoder().encodeToString(signer.sign());
        final String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        // A second key pair from the same generator gives a well-formed public key that cannot
        // verify this signature.
        final String otherKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());

        assertTrue(Security.INSTANCE.verifyPurchase(key, data, signature));
        // Changing "100" to "500" alters the signed bytes, so the unchanged signature no longer
        // matches.
        assertFalse(Security.INSTANCE.verifyPurchase(key, data.replace("100", "500"), signature));
        assertFalse(Security.INSTANCE.verifyPurchase(otherKey, data, signature));
        assertFalse(Security.INSTANCE.verifyPurchase("not a key", data, signature));
        // "%%%" is not valid Base64, so decoding the signature fails and the result must be false,
        // not a thrown exception.
        assertFalse(Security.INSTANCE.verifyPurchase(key, data, "%%%"));
        assertFalse(Security.INSTANCE.verifyPurchase("", data, signature));
        assertFalse(Security.INSTANCE.verifyPurchase(key, data, ""));
    }
}
