package de.evrizo.im.util.managers;

import android.util.Base64;

import de.evrizo.im.util.Logger;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the master password entered in this session and encrypts the stored account passwords
 * with a key derived from it. Only a salted hash of the password is stored, with the salt and IV.
 */
public class MasterPasswordManager {

    private static MasterPasswordManager instance;

    private final CountDownLatch countDownLatch = new CountDownLatch(1);

    private volatile String masterPassword;

    public static synchronized MasterPasswordManager getInstance() {
        if (instance == null) {
            instance = new MasterPasswordManager();
        }
        return instance;
    }

    /** True once the master password has been entered (or set) in this session. */
    public boolean isMasterPasswordSet() {
        return masterPassword != null;
    }

    /** Released when the master password is entered, so that waiting connects can go on. */
    public CountDownLatch getCountDownLatch() {
        return countDownLatch;
    }

    public boolean setMasterPasswordIfValid(String password) {
        final String salt = SettingsManager.getStringProperty("master_password_salt", "");
        boolean valid = salt.length() > 0 && hash(salt, password).equals(SettingsManager.getStringProperty("master_password_hash", ""));
        if (valid) {
            masterPassword = password;
            countDownLatch.countDown();
        } else {
            Logger.w("Wrong master password entered");
        }
        return valid;
    }

    /**
     * Re-encrypts the stored passwords under the new master password, or stores them in plain
     * text again when it is null. The new password is kept only if that succeeded.
     */
    public synchronized boolean changeMasterPassword(String newPassword) {
        try {
            final Cipher decryptCipher = masterPassword == null ? null : createCipher(Cipher.DECRYPT_MODE, masterPassword,
                    SettingsManager.getStringProperty("master_password_salt", ""), SettingsManager.getStringProperty("master_password_iv", ""));
            String salt = "";
            String iv = "";
            Cipher encryptCipher = null;
            if (newPassword != null) {
                salt = randomBase64();
                iv = randomBase64();
                encryptCipher = createCipher(Cipher.ENCRYPT_MODE, newPassword, salt, iv);
            }
            if (!TransportSettings.getInstance().reencryptValues(decryptCipher, encryptCipher)) {
                return false;
            }
            SettingsManager.setStringProperty("master_password_salt", salt);
            SettingsManager.setStringProperty("master_password_iv", iv);
            SettingsManager.setStringProperty("master_password_hash", newPassword == null ? "" : hash(salt, newPassword));
            if (newPassword == null) {
                SettingsManager.setBooleanProperty("use_master_password", false);
            }
            masterPassword = newPassword;
            if (newPassword != null) {
                countDownLatch.countDown();
            }
            return true;
        } catch (Exception e) {
            Logger.e("Error changing master password", e);
            return false;
        }
    }

    public byte[] encryptString(String value) throws Exception {
        return currentCipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes("UTF-8"));
    }

    public String decryptString(byte[] value) throws Exception {
        return new String(currentCipher(Cipher.DECRYPT_MODE).doFinal(value), "UTF-8");
    }

    private Cipher currentCipher(int mode) throws Exception {
        if (masterPassword == null) {
            throw new IllegalStateException("Master password is not entered");
        }
        return createCipher(mode, masterPassword, SettingsManager.getStringProperty("master_password_salt", ""),
                SettingsManager.getStringProperty("master_password_iv", ""));
    }

    private static Cipher createCipher(int mode, String password, String salt, String iv) throws Exception {
        final PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.decode(salt, Base64.NO_WRAP), 1000, 128);
        final byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(Base64.decode(iv, Base64.NO_WRAP)));
        return cipher;
    }

    private static String hash(String salt, String password) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(Base64.decode(salt, Base64.NO_WRAP));
            return Base64.encodeToString(digest.digest(password.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomBase64() {
        final byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
