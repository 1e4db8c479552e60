package jp.co.zenvanex.iabplugin

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks a purchase's signature with the app's RSA public key (Base64 of its X.509 encoding).
 */
object Security {
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /** Set by IABPlugin.init from the key that Unity passes in. */
    var BASE_64_ENCODED_PUBLIC_KEY = ""

    /**
     * True only when signature (Base64) is a valid signature of signedData under the key; false
     * for an empty, malformed or wrong key or signature.
     */
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        if (base64PublicKey.isEmpty() || signedData.isEmpty() || signature.isEmpty()) {
            return false
        }
        return try {
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
            Signature.getInstance(SIGNATURE_ALGORITHM).run {
                initVerify(key)
                update(signedData.toByteArray(Charsets.UTF_8))
                verify(Base64.decode(signature, Base64.DEFAULT))
            }
        } catch (e: Exception) {
            false
        }
    }
}
