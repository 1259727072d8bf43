package com.fenvolia.iaps;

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
 * Checks the signature that Google Play puts on a purchase: the purchase's JSON is signed with the
 * app's RSA key, and only the X.509 public key in base64 ships with the app.
 */
public class Security
{
    private static final String TAG = "IABUtil/Security";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Returns true only when signature (base64) is a valid signature of signedData under
     * base64PublicKey. Empty or malformed input of any kind is refused.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
    {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
        {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try
        {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
                return true;
            Log.w(TAG, "Signature verification failed.");
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            Log.w(TAG, "Signature verification failed: " + e);
        }
        return false;
    }
}
