/*
 * Shared helpers that resolve vCenter managed objects for a VM and protect guest passwords while
 * they travel to and from the client. The lookup chain goes from the VM's server GUID to its
 * vCenter service, then to the guest operations manager, then to the alias manager. encrypt and
 * decrypt rewrite only the password of a name/password credential with AES-GCM, keyed from the
 * current session cookie. A password encrypted in one session can therefore be decrypted only
 * while the same cookie is in use. Both methods return the spec untouched when it is already in
 * the requested state.
 */
package com.vmware.vsphere.client.vm.guest.auth.impl;

import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.vm.guest.AliasManager;
import com.vmware.vim.binding.vim.vm.guest.GuestAuthentication;
import com.vmware.vim.binding.vim.vm.guest.GuestOperationsManager;
import com.vmware.vim.binding.vim.vm.guest.NamePasswordAuthentication;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.vm.guest.auth.GuestAuthSpec;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class VmGuestUtilities {

   private static final String DEFAULT_CHARSET = "UTF-8";
   /**
    * GCM_IV_LENGTH is in bytes and GCM_TAG_LENGTH in bits, so the tag adds 16 bytes to each
    * ciphertext.
    */
   private static final int GCM_IV_LENGTH = 12;
   private static final int GCM_TAG_LENGTH = 128;
   /**
    * Supplies a fresh IV for each encryption, since GCM must not reuse an IV with the same key.
    */
   private static final SecureRandom RANDOM = new SecureRandom();

   /**
    * Each call resolves the whole chain anew; nothing is cached between calls.
    */
   public static AliasManager getAliasManager(ManagedObjectReference vmRef) throws Exception {
      final GuestOperationsManager guestOpsMgr = getGuestOperationsManager(vmRef);
      final ManagedObjectReference aliasMgrRef = guestOpsMgr.getAliasManager();
      final AliasManager aliasMgr =
            (AliasManager) ManagedObjectUtil.getManagedObject(aliasMgrRef);
      return aliasMgr;
   }

   public static GuestOperationsManager getGuestOperationsManager(ManagedObjectReference vmRef)
         throws Exception {
      final ServiceInstanceContent serviceContent = getServiceInstanceContent(vmRef);
      final ManagedObjectReference guestOpsMgrRef = serviceContent.getGuestOperationsManager();
      final GuestOperationsManager guestOpsMgr =
            (GuestOperationsManager) ManagedObjectUtil.getManagedObject(guestOpsMgrRef);
      return guestOpsMgr;
   }

   /**
    * The vCenter service is chosen by the object's server GUID, so any managed object on the same
    * vCenter gives the same content.
    */
   public static ServiceInstanceContent getServiceInstanceContent(ManagedObjectReference moRef)
         throws Exception {
      VcService vcService =
            VimSessionUtil.getService(moRef.getServerGuid());
      final ServiceInstanceContent serviceContent = vcService.getServiceInstanceContent();
      return serviceContent;
   }

   public static GuestAuthSpec encrypt(GuestAuthSpec guestAuthSpec, ManagedObjectReference vmRef)
         throws Exception {
      // An already encrypted spec is returned as the same instance, so nothing is encrypted twice.
      // Otherwise a new spec is built and the input is left unchanged.
      if (guestAuthSpec.isEncrypted) {
         return guestAuthSpec;
      }
      GuestAuthSpec result = new GuestAuthSpec();
      result.guestAuth = applyCipher(guestAuthSpec.guestAuth, vmRef, Cipher.ENCRYPT_MODE);
      result.isEncrypted = true;
      return result;
   }

   public static GuestAuthSpec decrypt(GuestAuthSpec guestAuthSpec, ManagedObjectReference vmRef)
         throws Exception {
      // Plain specs pass through unchanged, so callers may send either form.
      if (!guestAuthSpec.isEncrypted) {
         return guestAuthSpec;
      }

      GuestAuthSpec result = new GuestAuthSpec();
      result.guestAuth = applyCipher(guestAuthSpec.guestAuth, vmRef, Cipher.DECRYPT_MODE);
      result.isEncrypted = false;
      return result;
   }

   private static GuestAuthentication applyCipher(GuestAuthentication guestAuth,
         ManagedObjectReference vmRef, int mode) throws Exception {
      // A new Cipher is created per call, so no cipher state is shared between calls.
      final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      final SecretKey key = generateKey(vmRef, cipher);

      // Only the password changes; interactiveSession and username are copied into the new
      // credential as they are.
      if (guestAuth instanceof NamePasswordAuthentication) {
         final NamePasswordAuthentication npAuth = (NamePasswordAuthentication) guestAuth;

         if (mode == Cipher.ENCRYPT_MODE) {
            // The stored layout is Base64(IV || ciphertext || tag). Example: an 8-byte password
            // gives 12 + 8 + 16 = 36 bytes, which Base64 encodes as 48 characters.
            byte[] iv = new byte[GCM_IV_LENGTH];
            RANDOM.nextBytes(iv);
            cipher.init(mode, key, new GCMParameterSpec(GCM_TAG_LENGTH, iv));
            byte[] encryptedPass = cipher.doFinal(npAuth.password.getBytes(DEFAULT_CHARSET));
            byte[] ivAndEncryptedPass = new byte[iv.length + encryptedPass.length];
            System.arraycopy(iv, 0, ivAndEncryptedPass, 0, iv.length);
            System.arraycopy(encryptedPass, 0, ivAndEncryptedPass, iv.length, encryptedPass.length);
            byte[] encryptedAndEncodedPass = Base64.encodeBase64(ivAndEncryptedPass);
            return new NamePasswordAuthentication(npAuth.interactiveSession, npAuth.username,
                  new String(encryptedAndEncodedPass, DEFAULT_CHARSET));
         } else if (mode == Cipher.DECRYPT_MODE) {
            byte[] decodedButEncryptedPass =
                  Base64.decodeBase64(npAuth.password.getBytes(DEFAULT_CHARSET));
            // Input shorter than the 12-byte IV is rejected before the IV is sliced out. A wrong
            // key, such as one from a different session, or altered data fails the tag check
            // inside doFinal.
            if (decodedButEncryptedPass.length < GCM_IV_LENGTH) {
               throw new Exception("Guest Authorization: Invalid encrypted password");
            }
            // The first 12 bytes are the IV written by encryption; the rest is ciphertext plus
            // tag.
            cipher.init(mode, key,
                  new GCMParameterSpec(GCM_TAG_LENGTH, decodedButEncryptedPass, 0, GCM_IV_LENGTH));
            byte[] decryptedPass = cipher.doFinal(decodedButEncryptedPass, GCM_IV_LENGTH,
                  decodedButEncryptedPass.length - GCM_IV_LENGTH);
            return new NamePasswordAuthentication(npAuth.interactiveSession, npAuth.username,
                  new String(decryptedPass, DEFAULT_CHARSET));
         }
      }
      // Reached for any credential type other than name/password, and for any mode other than
      // encrypt or decrypt.
      throw new Exception("Guest Authorization: Incorrect operation mode");
   }

   // The key is derived from a SHA-256 digest of the vCenter session cookie
   private static SecretKey generateKey(ManagedObjectReference vmRef, Cipher cipher)
         throws UnsupportedEncodingException {
      // The key comes from the session of the vCenter that owns vmRef, so encrypt and decrypt
      // agree only within that session.
      VcService vcService = VimSessionUtil.getService(vmRef.getServerGuid());

      byte[] token = vcService.getConnectionInfo().getSessionCookie().getBytes(DEFAULT_CHARSET);
      // SHA-256 gives 32 bytes and AES reports a 16-byte block size, so the first 16 bytes become
      // an AES-128 key.
      token = Arrays.copyOfRange(DigestUtils.sha256(token), 0, cipher.getBlockSize());
      return new SecretKeySpec(token, "AES");
   }
}
