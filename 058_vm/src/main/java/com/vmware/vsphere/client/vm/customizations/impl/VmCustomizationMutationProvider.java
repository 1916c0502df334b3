/*
 * Creates, copies, imports, deletes, renames and edits customization specs on a customization spec
 * manager, and validates names and imported text for those operations. Every mutation resolves the
 * manager from a reference, calls it, and reports through an OperationResult; any exception is
 * logged and turned into a method fault in the result's error rather than thrown. Generated names
 * go through getCustomizationSpecUniqueName, which caps length and appends a counter until the
 * name is free. Windows Sysprep passwords can be encrypted with the manager's certificate before
 * create or overwrite. Renames take two steps: validate stores the unique name in the rename spec,
 * and apply uses it.
 */
package com.vmware.vsphere.client.vm.customizations.impl;

import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vim.binding.vim.CustomizationSpecManager;
import com.vmware.vim.binding.vim.vm.customization.Password;
import com.vmware.vim.binding.vim.vm.customization.Sysprep;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.mixed.MixedServiceUtil;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationCopySpec;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationEditSpec;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationImportSpec;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationImportValidationSpec;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationNameValidationSpec;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationRemovalSpec;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationRenameSpec;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationSpec;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmCustomizationMutationProvider implements MutationProvider {
   /**
    * Upper bound on generated spec names; names are cut so the name plus any "(n)" suffix fits
    * within it.
    */
   private static final int SPEC_NAME_MAX_LENGTH = 255;
   private static final Log _logger = LogFactory
         .getLog(VmCustomizationMutationProvider.class);

   public OperationResult add(VmCustomizationSpec spec) {
      OperationResult opResult = new OperationResult();
      try {
         CustomizationSpecManager manager = (CustomizationSpecManager) ManagedObjectUtil
               .getManagedObject(spec.customizationSpecManager);
         // Must run before create: it stores the manager's key in the spec and replaces flagged
         // password values with base64 ciphertext.
         encryptSpecPassword(manager, spec);
         manager.create(spec.config);
         opResult.entity = manager;
         opResult.result = true;
         // Replaces the true assigned just above, so callers receive the created spec's name.
         opResult.result = spec.config.info.name;
      } catch (Exception e) {
         _logger.error("Error occurred while creating vm customization spec.",
               e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   public OperationResult add(VmCustomizationCopySpec spec) {
      OperationResult opResult = new OperationResult();
      try {
         CustomizationSpecManager manager = (CustomizationSpecManager) ManagedObjectUtil
               .getManagedObject(spec.customizationSpecManager);
         String newName = MixedServiceUtil
               .getLocalizedString("VmCustomization.copyName");
         // The localized text is a format pattern that the source spec name fills; the outcome is
         // then made unique so duplicate does not collide with an existing spec.
         newName = String.format(newName, spec.specName);
         newName = getCustomizationSpecUniqueName(manager, newName);

         manager.duplicate(spec.specName, newName);
         // The copy's final name, which may carry a "(n)" suffix.
         opResult.result = newName;

      } catch (Exception e) {
         _logger.error("Error occurred while cloning vm customization spec.",
               e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   public OperationResult add(VmCustomizationImportSpec spec) {
      OperationResult opResult = new OperationResult();
      try {
         CustomizationSpecManager manager = (CustomizationSpecManager) ManagedObjectUtil
               .getManagedObject(spec.customizationSpecManager);
         // Set before any call that can fail, so the entity is reported even when create throws.
         opResult.entity = manager;
         CustomizationSpecItem specItem = spec.customizationSpecItem;
         String origName = specItem.info.name;
         String newName = getCustomizationSpecUniqueName(manager, origName);
         // The incoming item is renamed in place, so the item returned as result carries the final
         // name; importing "Std" while "Std" exists creates "Std(2)".
         specItem.info.name = newName;
         manager.create(specItem);
         opResult.result = specItem;

      } catch (Exception e) {
         _logger.error(
               "Error occurred while importing vm customization spec.", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   public OperationResult remove(ManagedObjectReference specManager,
         VmCustomizationRemovalSpec spec) {
      OperationResult opResult = new OperationResult();
      try {
         CustomizationSpecManager manager = (CustomizationSpecManager) ManagedObjectUtil
               .getManagedObject(specManager);
         manager.delete(spec.specName);
         // Entity and result are set only after delete returns, so on failure only error is
         // filled.
         opResult.entity = manager;
         opResult.result = spec.specName;
      } catch (Exception e) {
         _logger.error("Error occurred while deleting vm customization spec.",
               e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   public OperationResult apply(ManagedObjectReference specManager,
         VmCustomizationRenameSpec renameSpec) {
      OperationResult opResult = new OperationResult();
      try {
         CustomizationSpecManager manager = (CustomizationSpecManager) ManagedObjectUtil
               .getManagedObject(specManager);
         // The rename target is validatedName from validate(); when newName equals oldName no
         // server call is made, yet validatedName is still reported.
         if (!renameSpec.newName.equals(renameSpec.oldName)) {
            manager.rename(renameSpec.oldName, renameSpec.validatedName);
         }
         opResult.entity = manager;
         opResult.result = renameSpec.validatedName;
      } catch (Exception ex) {
         _logger.error("Error occurred while renaming vm customization spec.",
               ex);
         opResult.error = MixedUtil.getMethodFault(ex);
      }
      return opResult;
   }

   public OperationResult apply(ManagedObjectReference specManager,
         VmCustomizationEditSpec editSpec) {
      OperationResult opResult = new OperationResult();
      try {
         CustomizationSpecManager manager = (CustomizationSpecManager) ManagedObjectUtil
               .getManagedObject(specManager);
         // Runs on every edit, before rename and overwrite, even when isSpecModified is false.
         encryptSpecPassword(manager, editSpec);
         String editedSpecName = editSpec.newName;
         // Objects.equals lets either name be null; when they differ the new name is made unique,
         // applied on the server, and copied into config so the later overwrite carries the
         // renamed item's name.
         if (!Objects.equals(editSpec.oldName, editSpec.newName)) {
            editedSpecName = getCustomizationSpecUniqueName(manager,
                  editSpec.newName);
            manager.rename(editSpec.oldName, editedSpecName);
            editSpec.config.info.name = editedSpecName;
         }
         // Content is written only when the client flagged a change; a pure rename ends here.
         if (editSpec.isSpecModified) {
            manager.overwrite(editSpec.config);
         }
         // When the names match this is newName as given, with no uniqueness check.
         opResult.result = editedSpecName;
         opResult.entity = manager;
      } catch (Exception ex) {
         _logger.error("Error occurred while renaming vm customization spec.",
               ex);
         opResult.error = MixedUtil.getMethodFault(ex);
      }
      return opResult;
   }

   /**
    * Only Sysprep identities are handled; others are left untouched. Whenever the identity is
    * Sysprep the manager's key is stored in the spec, which is what the validator's checkPublicKey
    * later compares against. Each password is encrypted only when its flag is set, it is present,
    * and it is not marked plain text.
    */
   private void encryptSpecPassword(CustomizationSpecManager manager,
         VmCustomizationSpec spec) throws Exception {
      Password password;
      if (spec.config.spec.identity instanceof Sysprep) {
         password = ((Sysprep) spec.config.spec.identity).guiUnattended.password;
         byte[] key = manager.getEncryptionKey();
         spec.config.spec.encryptionKey = key;
         if (spec.encryptAdminPassword && password != null
               && !password.plainText) {
            password.value = encryptPassword(key, password.value);
         }
         password = ((Sysprep) spec.config.spec.identity).identification.domainAdminPassword;
         if (spec.encryptDomainPassword && password != null
               && !password.plainText) {
            password.value = encryptPassword(key, password.value);
         }
      }
   }

   /**
    * First step of a rename: computes a unique name from newName and stores it in the spec, which
    * apply(renameSpec) then uses; the spec itself is the validation result. Manager failures
    * propagate as exceptions here rather than landing in the result.
    */
   public ValidationResult validate(Object entity,
         VmCustomizationRenameSpec spec) throws Exception {
      CustomizationSpecManager manager = (CustomizationSpecManager) ManagedObjectUtil
            .getManagedObject((ManagedObjectReference) entity);
      String newName = getCustomizationSpecUniqueName(manager, spec.newName);
      ValidationResult result = new ValidationResult();
      spec.validatedName = newName;
      result.result = spec;
      return result;
   }

   public ValidationResult validate(Object entity,
         VmCustomizationNameValidationSpec spec) throws Exception {
      CustomizationSpecManager manager = (CustomizationSpecManager) ManagedObjectUtil
            .getManagedObject((ManagedObjectReference) entity);
      ValidationResult result = new ValidationResult();
      // Starts false and turns true only when a spec with that name exists, so true means the name
      // is taken.
      result.result = false;
      if (manager.exists(spec.specName)) {
         result.result = true;
      }
      return result;
   }

   public ValidationResult validate(Object entity,
         VmCustomizationImportValidationSpec spec) {
      VmCustomizationValidator validator = new VmCustomizationValidator();
      // Parsing and key checking are delegated; failures come back in the result's error, not as
      // exceptions.
      ValidationResult result = validator.checkImport(spec);
      return result;
   }

   /**
    * Returns the name unchanged when free, after cutting it to 255 chars; otherwise tries name(2),
    * name(3), and so on, asking the manager each time. With "Spec" and "Spec(2)" taken it gives
    * "Spec(3)". A 300-char name is first tried as its 255-char prefix; if taken, name is cut to
    * 252 chars so "(2)" fits in 255. The cut persists and deepens when the counter gains a digit:
    * at 10 it goes to 251. A null name throws.
    */
   private static String getCustomizationSpecUniqueName(
         CustomizationSpecManager specManager, String name) {
      int cnt = 1;
      String newName = name;
      if (newName.length() > SPEC_NAME_MAX_LENGTH) {
         newName = newName.substring(0, SPEC_NAME_MAX_LENGTH);
      }
      while (specManager.exists(newName)) {
         cnt++;
         String cntString = Integer.toString(cnt);
         // need some space for prefix and postfix ( and )
         int toAppend = cntString.length() + 2;
         if (name.length() + toAppend > SPEC_NAME_MAX_LENGTH) {
            // remove some characters of name to have enough space for cntString
            name = name.substring(0, SPEC_NAME_MAX_LENGTH - toAppend);
         }
         newName = name + "(" + cntString + ")";
      }
      return newName;
   }

   /**
    * Returns the password encrypted with the supplied certificate, as a
    * base64 encoded string.
    *
    * @param key
    * @param password
    * @return
    * @throws GeneralSecurityException
    * @throws UnsupportedEncodingException
    */
   static String encryptPassword(byte[] key, String password)
         throws GeneralSecurityException, UnsupportedEncodingException {
      String encryptedPassword = "";
      // An empty string means nothing to encrypt: a null key, a null password or an empty password
      // all return it.
      if (key == null || password == null || password.isEmpty()) {
         return encryptedPassword;
      }
      // The key bytes are parsed as an X.509 certificate, and only its public key is used.
      CertificateFactory fact = CertificateFactory.getInstance("X.509");
      X509Certificate x509crt = (X509Certificate) fact
            .generateCertificate(new ByteArrayInputStream(key));
      // RSA with PKCS#1 v1.5 padding encrypts a single block, so the password bytes must fit in
      // the key size minus 11 bytes; longer input makes doFinal throw.
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.ENCRYPT_MODE, x509crt.getPublicKey());
      // The explicit little-endian charset writes no byte-order mark; "ab" becomes 61 00 62 00.
      byte[] passwordBytesWithoutBom = password.getBytes("UTF-16LE");

      byte[] encryptedData = cipher.doFinal(passwordBytesWithoutBom);
      // The ciphertext's byte order is reversed in place before base64 encoding.
      reverseArray(encryptedData);
      encryptedPassword = new String(Base64.encodeBase64(encryptedData));
      return encryptedPassword;
   }

   /**
    * Reverses in place by swapping from both ends toward the middle: {1,2,3,4} becomes {4,3,2,1},
    * and an odd-length middle byte stays put. For an empty array right is -1, so the loop never
    * runs; null is ignored.
    */
   static void reverseArray(byte[] array) {
      if (array == null)
         return;

      int right = array.length - 1;

      for (int left = 0; left < right; ++left, --right) {
         // exchange the first and last
         byte temp = array[left];
         array[left] = array[right];
         array[right] = temp;
      }
   }
}
