package com.vmware.vsphere.client.vm.customizations.impl;

import com.vmware.vim.binding.vim.vm.customization.Password;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Helper class for password encryption
 */
public class VmCustomizationPasswordService {

   /**
    * Encrypt a clear-text password using the specified encryption key.
    * @param key the encryption key.
    * @param password the clear-text password.
    * @return the BASE64 encoding of the encrypted password
    */
   public String encryptPassword(byte[] key, String password)
         throws GeneralSecurityException, UnsupportedEncodingException {
      // A null key, or a null or empty password, yields "" instead of an exception. The empty
      // check also keeps SecretKeySpec from being given an empty array, which it rejects.
      String encryptedPassword = "";

      if (key == null || password == null || password.isEmpty()) {
         return encryptedPassword;
      }

      CertificateFactory fact = CertificateFactory.getInstance("X.509");
      // The encryption key bytes must be an X.509 certificate. Only its public key is used.
      X509Certificate x509crt = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(key));

      // "None" is only for BouncyCastle
      Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");

      // WRAP_MODE with a SecretKeySpec encrypts the raw password bytes with RSA PKCS#1 v1.5.
      cipher.init(Cipher.WRAP_MODE, x509crt.getPublicKey());

      // UTF-16LE writes no byte order mark: "ab" becomes 61 00 62 00. Two bytes per char limits
      // length, e.g. 245 bytes, or 122 chars, under a 2048-bit key.
      byte[] passwordBytesWithoutBom = password.getBytes("UTF-16LE");

      Key passwordKey = new SecretKeySpec(passwordBytesWithoutBom,
            "VMW_PASSWORD");

      byte[] encryptedData = cipher.wrap(passwordKey);
      // The ciphertext bytes are reversed before Base64 encoding. Dropping this changes the
      // encoded value.
      reverseArray(encryptedData);
      encryptedPassword = new String(Base64.encodeBase64(encryptedData));

      return encryptedPassword;
   }

   void reverseArray(byte[] array) {
      if (array == null) {
         return;
      }
      // Swaps from both ends in place, e.g. [1,2,3] becomes [3,2,1]. A null, empty or one-byte
      // array is left as it is.
      int right = array.length - 1;
      for (int left = 0; left < right; left++, right--) {
         // exchange the first and last
         byte temp = array[left];
         array[left] = array[right];
         array[right] = temp;
      }
   }

   /**
    * Returns true if this is a password which requires encryption. False -
    * otherwise
    * (null reference, the password is not set or it is already encrypted)
    */
   public boolean isPasswordEncryptionNeeded(Password password) {
      // By the code, true only for a non-null password whose plainText flag is false.
      return password != null && !password.plainText;
   }
}
