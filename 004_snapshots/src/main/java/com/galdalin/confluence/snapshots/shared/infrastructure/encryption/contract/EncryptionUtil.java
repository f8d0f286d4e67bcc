package com.galdalin.confluence.snapshots.shared.infrastructure.encryption.contract;

/**
 * Utility for encrypting/decrypting data
 *
 */
public interface EncryptionUtil {

  /**
   * Encrypts the param value
   * @param value value to encrypt
   * @return encrypted value
   */
  String encrypt(String value);

  /**
   * Decrypts the param encryptedValue
   * @param encryptedValue value to decrypt
   * @return decrypted value
   */
  String decrypt(String encryptedValue);

}
