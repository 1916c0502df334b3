package com.vmware.vsphere.client.customizations.impl;

import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vim.binding.vim.CustomizationSpecManager;
import com.vmware.vim.binding.vim.vm.customization.Sysprep;
import com.vmware.vim.binding.vim.vm.customization.SysprepText;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.customizations.VmCustomizationImportValidationResult;
import com.vmware.vsphere.client.customizations.VmCustomizationImportValidationSpec;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Various validators for vm customizations
 */
public class VmCustomizationValidator {
    
    private static Log _logger = LogFactory.getLog(VmCustomizationValidator.class);
    
    /**
     * Checks whether a customization spec item may be imported.
     * Customization spec may be imported only if it's encoded with the encryption key
     * of the current Virtual Center system.
     * @param vmCustomizationImportValidationSpec - the spec text and the customization manager to which the spec is imported
     * @return - the parsed spec item and whether its encryption key matches, or the error on failure.
     */
    public ValidationResult checkImport(VmCustomizationImportValidationSpec vmCustomizationImportValidationSpec) {
        ValidationResult validationResult = new ValidationResult();
        try{
            CustomizationSpecManager customizationSpecManager = 
                    (CustomizationSpecManager)ManagedObjectUtil.getManagedObject(vmCustomizationImportValidationSpec.customizationSpecManager);
            // Checked only when JVM assertions are enabled; otherwise an empty text reaches
            // xmlToSpecItem.
            assert(vmCustomizationImportValidationSpec.customizationSpecText.length() > 0);
            
            CustomizationSpecItem customizationSpecItem = customizationSpecManager.xmlToSpecItem(vmCustomizationImportValidationSpec.customizationSpecText);
            VmCustomizationImportValidationResult vmCustomizationImportValidationResult = new VmCustomizationImportValidationResult();
            vmCustomizationImportValidationResult.customizationSpecItem = customizationSpecItem;
            // checkPublicKey may blank passwords in the parsed item, so the returned item can
            // differ from the XML.
            vmCustomizationImportValidationResult.validationSucceeded = checkPublicKey(customizationSpecManager, customizationSpecItem);
            validationResult.result = vmCustomizationImportValidationResult;
        } 
        catch(Exception e){
            _logger.error("Error occurred while importing vm customization spec.", e);
            validationResult.error = MixedUtil.getMethodFault(e);
        }
        return validationResult;
    }
    
    /**
     * Checks whether a customization spec item may be inserted.
     * A customization spec may be inserted to the CustomizationManager if it has the same encryption key
     * as the servers key. This ensures that the password in the spec is readable.
     *
     * @param m - the customization manager to which the spec is imported
     * @param item - the new spec
     * @return True, if the key is usable, false otherwise
     */
    public static boolean checkPublicKey(final CustomizationSpecManager m, final CustomizationSpecItem item) {

        // Only Windows specs are checked; the type comparison ignores case, and a null type counts
        // as non-Windows.
        if (!"Windows".equalsIgnoreCase(item.info.type))
            return true;

        // SysprepText identities are accepted without comparing keys.
        if (item.spec.identity instanceof SysprepText)
            return true;

        final byte[] crtext = m.getEncryptionKey();

        // Arrays.equals treats two null keys as equal, so the check passes when neither the server
        // nor the item has a key.
        if (!Arrays.equals(crtext, item.spec.encryptionKey)) {
            // Any other Windows identity is assumed to be Sysprep with non-null guiUnattended and
            // identification; anything else throws here.
            final Sysprep sys = (Sysprep) item.spec.identity;
            if (sys.guiUnattended.password != null) {
                // On a key mismatch the passwords become empty plain text, so no value encrypted
                // with another key is kept.
                sys.guiUnattended.password.value = "";
                sys.guiUnattended.password.plainText = true;
            }

            if (sys.identification.domainAdminPassword != null) {
                sys.identification.domainAdminPassword.value = "";
                sys.identification.domainAdminPassword.plainText = true;
            }

            return false;
        } else {
            return true;
        }
    }
    
}
