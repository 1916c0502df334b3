/*
 * Creates, duplicates, imports, deletes, renames and edits customization specs on a manager
 * object, each resolved from its reference through ManagedObjectUtil. Every mutation method wraps
 * its work in a try block, so failures are logged and returned as a fault in the OperationResult
 * rather than thrown. Names for copies, imports, edits and rename validation pass through
 * getCustomizationSpecUniqueName, which trims to 255 characters and appends a numbered suffix
 * until the manager reports no clash. Create and edit first run encryptSpecPassword, which stores
 * the manager's certificate bytes on the spec and RSA-encrypts Sysprep passwords when asked. The
 * rename flow needs validate to run first so that validatedName is filled before apply uses it.
 */
package com.vmware.vsphere.client.customizations.impl;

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
import com.vmware.vsphere.client.customizations.VmCustomizationCopySpec;
import com.vmware.vsphere.client.customizations.VmCustomizationEditSpec;
import com.vmware.vsphere.client.customizations.VmCustomizationImportSpec;
import com.vmware.vsphere.client.customizations.VmCustomizationImportValidationSpec;
import com.vmware.vsphere.client.customizations.VmCustomizationNameValidationSpec;
import com.vmware.vsphere.client.customizations.VmCustomizationRemovalSpec;
import com.vmware.vsphere.client.customizations.VmCustomizationRenameSpec;
import com.vmware.vsphere.client.customizations.VmCustomizationSpec;
import com.vmware.vsphere.client.mixed.MixedServiceUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Exposes functions for manipulating vm customizations
 */
public class VmCustomizationMutationProvider implements MutationProvider {
    
    /**
     * Upper bound on spec name length, enforced while building unique names, including any "(n)"
     * suffix.
     */
    private static final int SPEC_NAME_MAX_LENGTH = 255;
    
    private static final Log _logger = LogFactory.getLog(VmCustomizationMutationProvider.class);
    
    
    /**
     * Function invoked by the Data framework for creating VmCustomizationSpec.
     *
     * @param vmCustomizationSpec A data object containing the CustomizationSpec
     *
     * @return OperationResult
     */
    public OperationResult add(VmCustomizationSpec vmCustomizationSpec) {
        OperationResult operationResult = new OperationResult();
        try{
            // The reference is resolved and cast to the manager type; a reference to another kind
            // of object fails with ClassCastException, which the catch below turns into a fault.
            CustomizationSpecManager customizationSpecManager = (CustomizationSpecManager)ManagedObjectUtil.getManagedObject(vmCustomizationSpec.customizationSpecManager);
            
            // Encryption must precede create so the manager receives the encrypted password values
            // together with the certificate bytes placed on the spec.
            encryptSpecPassword(customizationSpecManager, vmCustomizationSpec);
            
            customizationSpecManager.create(vmCustomizationSpec.config);
            operationResult.entity = customizationSpecManager;
            operationResult.result = true;
            operationResult.result = vmCustomizationSpec.config.info.name;
        } 
        catch(Exception e){
            _logger.error("Error occurred while creating vm customization spec.", e);
            // MixedUtil converts the exception into a method fault, so the caller sees the error
            // in the result instead of receiving an exception.
            operationResult.error = MixedUtil.getMethodFault(e);
        }
        
        return operationResult;
    }
    
    /**
     * Function invoked by the Data framework for cloning VmCustomizationSpec
     *
     * @param vmCustomizationCopySpec A data object containing information about copied CustomizationSpec name
     *
     * @return OperationResult
     */
    public OperationResult add(VmCustomizationCopySpec vmCustomizationCopySpec) {
        OperationResult operationResult = new OperationResult();
        try{
            CustomizationSpecManager customizationSpecManager = (CustomizationSpecManager)
                    ManagedObjectUtil.getManagedObject(vmCustomizationCopySpec.customizationSpecManager);
            
            // The localized pattern gets the source spec name as its single format argument; the
            // formatted text is then made unique before use.
            String copyName = String.format(
                    MixedServiceUtil.getLocalizedString("VmCustomization.copyName"),
                    vmCustomizationCopySpec.specName);
            
            // Uniqueness is checked against the manager that receives the duplicate, so copying
            // twice yields the formatted name and then the same name with "(2)".
            String uniqueName = getCustomizationSpecUniqueName(customizationSpecManager, copyName);
            
            // The manager copies the stored spec under the new name; callers get back only that
            // generated name.
            customizationSpecManager.duplicate(
                    vmCustomizationCopySpec.specName, uniqueName);
            
            operationResult.result = uniqueName;
        } 
        catch(Exception e){
            _logger.error("Error occurred while cloning vm customization spec.", e);
            operationResult.error = MixedUtil.getMethodFault(e);
        }
        
        return operationResult;
    }
    
    /**
     * Function invoked by the Data framework for importing VmCustomizationSpecItem
     *
     * @param vmCustomizationImportSpec A data object containing information about imported CustomizationSpecItem
     *
     * @return OperationResult
     */
    public OperationResult add(VmCustomizationImportSpec vmCustomizationImportSpec) {
        OperationResult operationResult = new OperationResult();
        try{
            CustomizationSpecManager customizationSpecManager = 
                    (CustomizationSpecManager)ManagedObjectUtil.getManagedObject(vmCustomizationImportSpec.customizationSpecManager);
            // entity is set before any step that can fail, so it is present even when the result
            // carries an error.
            operationResult.entity = customizationSpecManager;
            
            CustomizationSpecItem customizationSpecItem = vmCustomizationImportSpec.customizationSpecItem;
            
            // The imported item keeps its own name unless it clashes or exceeds 255 characters;
            // the item is renamed in place, so the returned item shows the stored name.
            String uniqueName = getCustomizationSpecUniqueName(customizationSpecManager, customizationSpecItem.info.name);
            customizationSpecItem.info.name = uniqueName;
            
            customizationSpecManager.create(customizationSpecItem);
            operationResult.result = customizationSpecItem;
        } 
        catch(Exception e){
            _logger.error("Error occurred while importing vm customization spec.", e);
            operationResult.error = MixedUtil.getMethodFault(e);
        }
        
        return operationResult;
    }

    
    /**
     * Function invoked by the Data framework for deleting CustomizationSpec
     *
     * @param customizationManager The CustomizationSpecManager from which the spec is deleted
     * @param vmCustomizationRemovalSpec A data object containing information about CustomizationSpec
     *
     * @return OperationResult
     */
    public OperationResult remove(ManagedObjectReference customizationManager, VmCustomizationRemovalSpec vmCustomizationRemovalSpec) {
        OperationResult operationResult = new OperationResult();
        try{
            CustomizationSpecManager customizationSpecManager = 
                    (CustomizationSpecManager)ManagedObjectUtil.getManagedObject(customizationManager);
            // Deletion is by name only; the manager comes as a separate argument rather than from
            // the removal spec.
            customizationSpecManager.delete(vmCustomizationRemovalSpec.specName);
            operationResult.entity = customizationSpecManager;
            operationResult.result = vmCustomizationRemovalSpec.specName;
        }
        catch(Exception e){
            _logger.error("Error occurred while deleting vm customization spec.", e);
            operationResult.error = MixedUtil.getMethodFault(e);
        }
        return operationResult;
    }
    
    
    /**
     * Function invoked by the Data framework for renaming CustomizationSpec
     *
     * @param customizationManager The CustomizationSpecManager to which the spec is renamed
     * @param vmCustomizationRenameSpec A data object containing information about CustomizationSpec
     *
     * @return OperationResult
     */
    public OperationResult apply(ManagedObjectReference customizationManager, VmCustomizationRenameSpec vmCustomizationRenameSpec) {
        OperationResult operationResult = new OperationResult();
        try{
            CustomizationSpecManager customizationSpecManager = (CustomizationSpecManager)ManagedObjectUtil.getManagedObject(customizationManager);
            // A rename call happens only when newName differs from oldName, and its target is
            // validatedName as filled by validate; a null newName throws here and is reported as a
            // fault.
            if(!vmCustomizationRenameSpec.newName.equals(vmCustomizationRenameSpec.oldName)) {
                customizationSpecManager.rename(vmCustomizationRenameSpec.oldName, vmCustomizationRenameSpec.validatedName);
            }
            operationResult.entity = customizationSpecManager;
            operationResult.result = vmCustomizationRenameSpec.validatedName;
        }
        catch(Exception e){
            _logger.error("Error occurred while renaming vm customization spec.", e);
            operationResult.error = MixedUtil.getMethodFault(e);
        }
        return operationResult;
    }

    
    /**
     * Function invoked by the Data framework for modifying CustomizationSpec
     *
     * @param customizationManager The CustomizationSpecManager to which the spec is renamed
     * @param vmCustomizationEditSpec A data object containing information about CustomizationSpec
     *
     * @return OperationResult
     */
    public OperationResult apply(ManagedObjectReference customizationManager, VmCustomizationEditSpec vmCustomizationEditSpec) {
        OperationResult operationResult = new OperationResult();
        try{
            CustomizationSpecManager customizationSpecManager = (CustomizationSpecManager)ManagedObjectUtil.getManagedObject(customizationManager);
            
            // Encryption runs before rename and overwrite, so the config written by overwrite
            // already carries encrypted passwords and the key.
            encryptSpecPassword(customizationSpecManager, vmCustomizationEditSpec);
            
            String uniqueName = vmCustomizationEditSpec.newName;
            // Objects.equals accepts null names; when the name changed, a unique name is computed,
            // the stored spec is renamed, and config's name is updated so the overwritten config
            // carries the new name.
            if(!Objects.equals(vmCustomizationEditSpec.oldName, vmCustomizationEditSpec.newName)) {
                uniqueName = getCustomizationSpecUniqueName(customizationSpecManager, vmCustomizationEditSpec.newName);
                customizationSpecManager.rename(vmCustomizationEditSpec.oldName, uniqueName);
                vmCustomizationEditSpec.config.info.name = uniqueName;
            }
            // Without isSpecModified only the rename takes effect; either way the result is the
            // final name, which equals newName when no rename was needed.
            if(vmCustomizationEditSpec.isSpecModified){
                customizationSpecManager.overwrite(vmCustomizationEditSpec.config);
            }
            operationResult.result = uniqueName;
            operationResult.entity = customizationSpecManager;
        }
        catch(Exception e){
            _logger.error("Error occurred while renaming vm customization spec.", e);
            operationResult.error = MixedUtil.getMethodFault(e);
        }
        return operationResult;
    }

    /**
     * Only Sysprep identities are touched; for them the manager's key bytes are always written
     * into the spec, even when neither flag is set, and each password is encrypted only if its
     * flag is on, it exists and plainText is false. A null guiUnattended or identification throws,
     * and callers report it as a fault.
     */
    private void encryptSpecPassword(CustomizationSpecManager customizationSpecManager, VmCustomizationSpec vmCustomizationSpec)
            throws Exception {
        
        if(vmCustomizationSpec.config.spec.identity instanceof Sysprep) {
            Password localAdminPass = ((Sysprep)vmCustomizationSpec.config.spec.identity).guiUnattended.password;
            byte[] certBytes = customizationSpecManager.getEncryptionKey();
            vmCustomizationSpec.config.spec.encryptionKey = certBytes;
            // A password marked plainText is left unchanged; only one with plainText false has its
            // value replaced by the Base64 ciphertext.
            if(vmCustomizationSpec.encryptAdminPassword && localAdminPass != null && ! localAdminPass.plainText){
                localAdminPass.value = encryptPassword(certBytes, localAdminPass.value);
            }
            Password domainAdminPass = ((Sysprep)vmCustomizationSpec.config.spec.identity).identification.domainAdminPassword;
            if(vmCustomizationSpec.encryptDomainPassword && domainAdminPass != null && ! domainAdminPass.plainText){
                domainAdminPass.value = encryptPassword(certBytes, domainAdminPass.value);
            }
        }
    }
    
    /**
     * Function invoked by the Data framework for validating spec name
     *
     * @param manager The CustomizationSpecManager to which the spec is applied
     * @param specToValidate A data object containing information about CustomizationSpec
     *
     * @return ValidationResult
     */
    public ValidationResult validate(Object manager, VmCustomizationRenameSpec specToValidate) throws Exception {
        // Computes a unique, length-limited form of newName, stores it on the spec as
        // validatedName and returns that same spec object, so the later apply renames to this
        // name. Exceptions propagate to the framework instead of becoming a fault.
        String uniqueName = 
                getCustomizationSpecUniqueName((CustomizationSpecManager)ManagedObjectUtil.getManagedObject((ManagedObjectReference)manager), specToValidate.newName);
        ValidationResult validationResult = new ValidationResult();
        specToValidate.validatedName = uniqueName;
        validationResult.result = specToValidate;
        return validationResult;
    }
    
    /**
     * Function invoked by the Data framework for validating spec name
     *
     * @param manager The CustomizationSpecManager to which the spec is applied
     * @param vmCustomizationNameValidationSpec A data object containing information about CustomizationSpec
     *
     * @return ValidationResult
     */
    public ValidationResult validate(Object manager, VmCustomizationNameValidationSpec vmCustomizationNameValidationSpec) throws Exception {
        CustomizationSpecManager customizationSpecManager = (CustomizationSpecManager)ManagedObjectUtil.getManagedObject((ManagedObjectReference)manager);
        ValidationResult validationResult = new ValidationResult();
        // result is true when a spec with this name already exists in the manager, false
        // otherwise.
        validationResult.result = false;
        if(customizationSpecManager.exists(vmCustomizationNameValidationSpec.specName)) {
            validationResult.result = true;
        }
        return validationResult;
    }
    
    /**
     * Function invoked by the Data framework for validation VmCustomizationSpecItem before importing.
     * Customization spec may be imported only if it's encoded with the encryption key
     * of the current Virtual Center system.
     *
     * @param manager - The customization manager to which the spec is imported
     * @param spec - VmCustomizationImportValidationSpec
     *
     * @return ValidationResult
     */
    public ValidationResult validate(Object manager, VmCustomizationImportValidationSpec spec){
        // Delegates to VmCustomizationValidator, which parses the text and compares encryption
        // keys; the target manager is taken from the spec's own reference.
        return new VmCustomizationValidator().checkImport(spec);
    }
    
    /**
     * Returns the name unchanged when it is free and at most 255 characters; otherwise tries
     * "name(2)", "name(3)" and so on until the manager reports no spec with that name. Example: if
     * "Spec" and "Spec(2)" exist, the result is "Spec(3)". A null name throws on the length check.
     */
    private static String getCustomizationSpecUniqueName(
            CustomizationSpecManager customizationSpecManager, String customizationSpecName) {
        // suffix is incremented before first use, so the first numbered candidate is "(2)".
        int suffix = 1;
        String uniqueName = customizationSpecName;
        if(uniqueName.length() > SPEC_NAME_MAX_LENGTH) {
            uniqueName = uniqueName.substring(0, SPEC_NAME_MAX_LENGTH);
        }
        while (customizationSpecManager.exists(uniqueName)) {
            suffix++;
            String suffixStr = Integer.toString(suffix);
            int totalLength = suffixStr.length() + 2;
            // The base name itself is cut so that base plus "(" digits ")" stays within 255.
            // Example with a 260-character name: the suffix "(2)" adds 3, so the base becomes 252
            // characters and the candidate is 255; at "(10)" the base shrinks to 251.
            if(customizationSpecName.length() + totalLength > SPEC_NAME_MAX_LENGTH) {
                customizationSpecName = customizationSpecName.substring(0, SPEC_NAME_MAX_LENGTH - totalLength);
            }
            uniqueName = customizationSpecName + "(" + suffixStr + ")";
        }
        return uniqueName;
    }
    
    /**
     * Returns an empty string for a null key or null or empty text. Otherwise parses the key bytes
     * as an X.509 certificate, encrypts the UTF-16LE bytes of the text with its public key using
     * RSA with PKCS#1 v1.5 padding, reverses the ciphertext bytes and Base64-encodes them.
     */
    static String encryptPassword(byte[] encKey, final String cleartext) throws GeneralSecurityException, UnsupportedEncodingException {

        String encryptedPassword = "";
        if (encKey == null || cleartext == null || cleartext.isEmpty()) {
            return encryptedPassword;
        }

        // Bytes that are not a certificate raise a CertificateException, a
        // GeneralSecurityException that propagates to the mutation's catch block.
        final CertificateFactory cf = CertificateFactory.getInstance("X.509");
        final InputStream in = new ByteArrayInputStream(encKey);
        final X509Certificate cer = (X509Certificate) cf.generateCertificate(in);

        final Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, cer.getPublicKey());

        // PKCS#1 v1.5 padding limits input to the key size minus 11 bytes; with a 2048-bit key
        // that is 245 bytes, about 122 characters at two bytes each in UTF-16LE. Longer input
        // makes doFinal throw.
        byte[] temp = c.doFinal(cleartext.getBytes("UTF-16LE"));
        // The reversal changes the cipher output in place, before encoding.
        reverseArray(temp);

        final byte[] ba = Base64.encodeBase64(temp);
        // Base64 output is pure ASCII, so decoding it with the platform default charset gives the
        // same characters under common charsets.
        encryptedPassword = new String(ba);

        return encryptedPassword;
    }
    
    /**
     * Swaps elements from both ends toward the middle in place; null is ignored, and arrays of
     * length 0 or 1 are unchanged. Example: {1,2,3,4} becomes {4,3,2,1}; in {1,2,3} the middle
     * element stays.
     */
    static void reverseArray(final byte[] array) {
        if (array == null)
            return;

        byte temp;
        int i = 0;
        int j = array.length - 1;

        while (i < j) {
            temp = array[i];
            array[i] = array[j];
            array[j] = temp;
            i++;
            j--;
        }
    }
    
    
}
