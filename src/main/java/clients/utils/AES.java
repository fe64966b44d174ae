/*
 * AES/CBC/PKCS5Padding encryption of strings to Base64 and back, using the UTF-8 bytes of the key
 * and IV strings as they are; createAesKey builds one key string that callers split at its
 * separator into key and IV.
 */
package clients.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {

    private static final AES INSTANCE = new AES();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static AES getInstance() {
        return INSTANCE;
    }

    public static String createAesKey() {
        // Each half is a long printed as exactly 16 hex digits, negatives included, so key and IV
        // are both 16 bytes, which gives AES-128.
        return String.format("%016x", RANDOM.nextLong()) + "VIAESKEYSPACE" + String.format("%016x", RANDOM.nextLong());
    }

    public String encrypt(String plain, String key, String iv) throws GeneralSecurityException {
        byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Unlike encrypt, failures here, such as bad Base64, a wrong key or bad padding, give null
     * instead of an exception.
     */
    public String decrypt(String base64, String key, String iv) {
        try {
            byte[] data = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.getDecoder().decode(base64));
            return new String(data, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key, String iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}
