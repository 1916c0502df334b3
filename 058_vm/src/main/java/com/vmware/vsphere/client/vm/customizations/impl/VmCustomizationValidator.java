/*
 * Checks customization spec text before import. checkImport resolves the manager, parses the XML
 * into a spec item and runs checkPublicKey, then returns the item and the check outcome together;
 * any exception is logged and returned as a method fault in the result's error. checkPublicKey
 * accepts non-Windows specs and Sysprep text identities as they are. For other specs it compares
 * the item's stored encryption key with the manager's, and on a mismatch it blanks the passwords
 * so the item can still be imported.
 */
package com.vmware.vsphere.client.vm.customizations.impl;

import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vim.binding.vim.CustomizationSpecManager;
import com.vmware.vim.binding.vim.vm.customization.Sysprep;
import com.vmware.vim.binding.vim.vm.customization.SysprepText;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationImportValidationResult;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationImportValidationSpec;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmCustomizationValidator {
   private static Log _logger = LogFactory
         .getLog(VmCustomizationValidator.class);

   public ValidationResult checkImport(VmCustomizationImportValidationSpec spec) {
      ValidationResult result = new ValidationResult();
      try {

         CustomizationSpecManager manager = (CustomizationSpecManager) ManagedObjectUtil
               .getManagedObject(spec.customizationSpecManager);
         // this should never happen
         assert spec.customizationSpecText.length() > 0;
         // The parsed item goes to checkPublicKey, which may reset its passwords before it is
         // stored in the result.
         CustomizationSpecItem specItem = manager.xmlToSpecItem(spec.customizationSpecText);
         VmCustomizationImportValidationResult validationResult = new VmCustomizationImportValidationResult();
         validationResult.customizationSpecItem = specItem;
         validationResult.validationSucceeded = checkPublicKey(manager, specItem);
         result.result = validationResult;
      } catch (Exception ex) {
         _logger.error("Error occurred while importing vm customization spec.",
               ex);
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

   /**
    * Checks that the imported spec was encrypted with the manager's key.
    *
    * @param specMgr
    * @param specItem
    * @return true if check succeeded. Else if spec type is Windows but public
    *         key was not valid then encrypted password(s) were reset to : Empty
    *         Password Password.PlainText = true
    */
   public static boolean checkPublicKey(CustomizationSpecManager specMgr,
         CustomizationSpecItem specItem) {

      // The type comparison ignores case, so "windows" also counts; a null type is not Windows and
      // passes.
      if (!"Windows".equalsIgnoreCase(specItem.info.type)) {
         return true;
      }
      // Sysprep text identities are accepted as they are
      if (specItem.spec.identity instanceof SysprepText) {
         return true;
      }

      // Arrays.equals compares content and treats two null keys as equal; any other difference
      // counts as a key mismatch.
      byte[] key = specMgr.getEncryptionKey();
      if (!Arrays.equals(key, specItem.spec.encryptionKey)) {
         // Each present password becomes an empty plain-text value, and the false return tells the
         // caller the key did not match.
         Sysprep identity = (Sysprep) specItem.spec.identity;
         // reset passwords
         if (identity.guiUnattended.password != null) {
            identity.guiUnattended.password.value = "";
            identity.guiUnattended.password.plainText = true;
         }
         if (identity.identification.domainAdminPassword != null) {
            identity.identification.domainAdminPassword.value = "";
            identity.identification.domainAdminPassword.plainText = true;
         }
         return false;
      }
      return true;
   }
}
