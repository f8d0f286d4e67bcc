/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, carrying the ciphertext
 * as Base64. The key is derived with PBKDF2-HMAC-SHA256, using the Confluence server id as
 * password and the app key as salt, so stored ciphertext only decrypts where both match.
 * Encryption uses a 128-bit key. Decryption tries 128 bits first and retries with 256 bits on a
 * padding failure. Input that is not Base64 or not whole cipher blocks is handed back unchanged.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.encryption;

import com.galdalin.confluence.snapshots.shared.domain.model.exception.SnapshotsException;
import com.galdalin.confluence.snapshots.shared.infrastructure.encryption.contract.EncryptionUtil;
import com.galdalin.confluence.snapshots.shared.infrastructure.licensing.SnapshotsLicenseManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AesEncryptionUtil implements EncryptionUtil {

    /**
     * encrypt and decrypt both depend on these values, so changing any of them leaves previously
     * stored ciphertext unreadable.
     */
    static class EncryptionParams {
        private static final String ALGORITHM = "AES";
        private static final Integer KEY_256 = 256;
        private static final Integer DEFAULT_KEYS_SIZE = 128;
        private static final String SECRET_FACTORY = "PBKDF2WithHmacSHA256";
        private static final Integer ITERATION_COUNT = 65536;
        private static final byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        private static final IvParameterSpec ivspec = new IvParameterSpec(iv);
    }

    private final static Logger log = LoggerFactory.getLogger(AesEncryptionUtil.class);

    private final String encryptionKey;
    private final String salt;

    @Autowired
    public AesEncryptionUtil(@ComponentImport SystemInformationService systemInformationService, SnapshotsLicenseManager snapshotsLicenseManager) {
        // Both key inputs are read once, at construction, and reused for every derivation.
        this.encryptionKey = systemInformationService.getConfluenceInfo().getServerId();
        this.salt = snapshotsLicenseManager.getAppKey();
    }

    @Override
    public String encrypt(String data) throws SnapshotsException {
        try{
            SecretKeySpec secretKey = prepareKeysSpec(EncryptionParams.DEFAULT_KEYS_SIZE);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, EncryptionParams.ivspec);
            // Every failure is wrapped, including a NullPointerException from a null data
            // argument.
            return Base64.getEncoder()
                    .encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new SnapshotsException("There was an error while encrypting data.", e);
        }
    }


    @Override
    public String decrypt(String data) throws SnapshotsException {
        try {
            SecretKeySpec secretKey = prepareKeysSpec(EncryptionParams.DEFAULT_KEYS_SIZE);
            // Non-Base64 text makes decoding throw IllegalArgumentException, and a decoded length
            // that is not a multiple of 16 makes doFinal throw IllegalBlockSizeException; a
            // 20-byte value is one example.
            return decryptWithKey(data, secretKey);
        } catch (IllegalArgumentException | IllegalBlockSizeException e) {
            // Data that is not encrypted is returned unchanged
            return data;
        }  catch(BadPaddingException badPadding){
            // Retry with a 256-bit key
            try {
                // The same ciphertext is retried with a key derived at 256 bits from the same
                // password and salt.
                SecretKeySpec secretKey256 = prepareKeysSpec(EncryptionParams.KEY_256);
                return decryptWithKey(data, secretKey256);
            } catch(BadPaddingException badKey){
                // When both key sizes fail the padding check, the failure is only logged and an
                // empty result is returned instead of an exception.
                log.error("Bad padding after trying to decrypt 256 key", badKey);
                return "";
            } catch (Exception e) {
                throw new SnapshotsException("Error while decrypting one of the credentials", e);
            }
        } catch (Exception e) {
            throw new SnapshotsException("Error while decrypting one of the credentials", e);
        }
    }

    /**
     * keySize is in bits and sets the PBKDF2 output length, so 128 gives a 16-byte key and 256 a
     * 32-byte one. All 65536 iterations run on every call with no caching, which means a decrypt
     * that falls back derives two keys.
     */
    private SecretKeySpec prepareKeysSpec(Integer keySize)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(EncryptionParams.SECRET_FACTORY);
        KeySpec spec = new PBEKeySpec(
                encryptionKey.toCharArray(),
                salt.getBytes(),
                EncryptionParams.ITERATION_COUNT,
                keySize);
        return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), EncryptionParams.ALGORITHM);
    }

    private String decryptWithKey(String data, SecretKeySpec secretKey) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, EncryptionParams.ivspec);
        // Decoding runs before doFinal, so bad Base64 reaches decrypt as the
        // IllegalArgumentException it treats as plain data.
        return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
    }
}
