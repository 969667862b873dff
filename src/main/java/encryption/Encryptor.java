/*
 * Computes the key once in the constructor and reuses it for every encrypt call, each of which
 * builds its own Cipher.
 */
package encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding 加密，密钥为 app id 的 SHA-256 的前 16 字节。
 */
public class Encryptor {

    private final SecretKeySpec key;

    public Encryptor(String appId) {
        try {
            // SHA-256 gives 32 bytes and the first 16 make a 128-bit key; a null appId throws
            // NullPointerException here.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(appId.getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] encrypt(byte[] data) {
        try {
            // Cipher objects keep state between calls, so one per call lets encrypt run from
            // several threads. PKCS5 padding makes the output the next multiple of 16 above the
            // input length, e.g. 20 bytes give 32 and 16 bytes give 32.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
