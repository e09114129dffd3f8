package de.evrizo.inappbilling.v3;

import android.content.Context;
import android.text.TextUtils;

import de.evrizo.im.util.Logger;
import de.evrizo.inappbilling.encription.EncriptionSecurity;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checks the store's signature of purchase data, and obfuscates the product data the app keeps
 * (AES with a key made from the salt, the package name and the installation id).
 */
public class Security {

    public interface IConfiguration {
        byte[] getObfuscationSalt();

        String getPublicKey();
    }

    private static IConfiguration sConfiguration;

    public static void setConfiguration(IConfiguration configuration) {
        sConfiguration = configuration;
    }

    public static byte[] getSalt() {
        return sConfiguration.getObfuscationSalt();
    }

    /**
     * The public key of the configuration, as given.
     */
    public static String getKeyFromCurrentConfig() {
        return sConfiguration.getPublicKey();
    }

    /**
     * True only when the signature of signedData verifies against the Base64 X.509 public key.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Logger.w("IAP purchase verification failed: missing data.");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey.getBytes())));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature.getBytes()));
        } catch (Exception e) {
            Logger.w("IAP signature verification failed", e);
            return false;
        }
    }

    public static String obfuscate(Context context, byte[] salt, String original) {
        if (original == null) {
            return null;
        }
        try {
            return Base64.encode(cipher(context, salt, Cipher.ENCRYPT_MODE).doFinal(original.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    public static String unobfuscate(Context context, byte[] salt, String obfuscated) {
        if (obfuscated == null) {
            return null;
        }
        try {
            return new String(cipher(context, salt, Cipher.DECRYPT_MODE).doFinal(Base64.decode(obfuscated.getBytes())), "UTF-8");
        } catch (Exception e) {
            Logger.w("Can't unobfuscate " + obfuscated, e);
            return null;
        }
    }

    private static Cipher cipher(Context context, byte[] salt, int mode) throws Exception {
        String password = context.getPackageName() + EncriptionSecurity.id(context);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1024, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // A fixed IV keeps the result the same for the same text: the store looks rows up by it.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }
}
