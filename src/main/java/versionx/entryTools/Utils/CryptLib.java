package versionx.entryTools.Utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the encrypted codes carried by QR codes and NFC tags: Base64 text of AES/CBC/PKCS5
 * cipher bytes. The AES-256 key is the SHA-256 hash of the key text; the IV is the IV text's
 * UTF-8 bytes, cut or zero-padded to 16 bytes.
 */
public class CryptLib {

    /**
     * Returns the plain text. Throws when the text is not Base64 or does not decrypt with this
     * key and IV.
     */
    public String decryptSimple(String cipherText, String key, String iv) throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        byte[] ivBytes = Arrays.copyOf(iv.getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
        byte[] plain = cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT));
        return new String(plain, StandardCharsets.UTF_8);
    }
}
