/*
 * Creates, clones, duplicates, imports, removes, renames and edits guest customization specs held
 * by a vCenter customization spec manager, and exposes the validation calls for those operations.
 * Each mutation resolves the manager through VmCustomizationSpecService and calls the SDK method.
 * It reports the affected manager reference in entity and a name or spec item in result. Any
 * exception inside the try is logged and stored as a method fault on the result instead of being
 * thrown. Name clashes are resolved by getCustomizationSpecUniqueName, which appends a counter
 * such as (2). Sysprep passwords are encrypted with the manager's key before create and edit,
 * while cross-vCenter duplicates and imports are re-keyed with the target manager's key.
 */
package com.vmware.vsphere.client.vm.customizations.impl;

import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vim.binding.vim.CustomizationSpecManager;
import com.vmware.vim.binding.vim.vm.customization.Password;
import com.vmware.vim.binding.vim.vm.customization.Specification;
import com.vmware.vim.binding.vim.vm.customization.Sysprep;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.mixed.MixedServiceUtil;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationCopySpec;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationDuplicateSpec;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationEditSpec;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationImportSpec;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationImportValidationSpec;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationNameValidationSpec;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationRemovalSpec;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationRenameSpec;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationSpec;
import com.vmware.vsphere.client.vm.util.FetchedManagedObject;

import java.security.Security;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

/**
 * Implementation class for mutation of VM guest customization specs.
 */
public class VmCustomizationMutationProvider implements MutationProvider {
   private static final Log _logger = LogFactory.getLog(VmCustomizationMutationProvider.class);

   /**
    * Upper bound on a spec name's length; getCustomizationSpecUniqueName trims the base name so
    * that the name plus its "(n)" suffix stays within this many characters.
    */
   private static final int SPEC_NAME_MAX_LENGTH = 255;

   private final VmCustomizationSpecService _customizationSpecService;

   private final VmCustomizationPasswordService _vmCustomizationPasswordService;

   /**
    * Shared with the validation path; its checks can also change the spec item they are given, for
    * example by clearing passwords or turning off auto-logon.
    */
   private VmCustomizationValidator customizationValidator;

   static {
      // Runs once at class load so that the RSA cipher requested by VmCustomizationPasswordService
      // as "RSA/None/PKCS1Padding" can be found, since the "None" mode is specific to
      // BouncyCastle.
      Security.addProvider(new BouncyCastleFipsProvider());
   }

   public VmCustomizationMutationProvider(
         VmCustomizationValidator customizationValidator,
         VmCustomizationSpecService customizationSpecService,
         VmCustomizationPasswordService vmCustomizationPasswordService) {
      this.customizationValidator = customizationValidator;
      this._customizationSpecService = customizationSpecService;
      this._vmCustomizationPasswordService = vmCustomizationPasswordService;
   }



   /**
    * Implementation for adding a new VM guest customization spec.
    */
   public OperationResult add(VmCustomizationSpec spec) {
      OperationResult opResult = new OperationResult();
      try {
         CustomizationSpecManager manager = this._customizationSpecService
               .getCustomizationSpecManager(spec.customizationSpecManager);

         // Runs before create so the stored spec carries this manager's encryption key and, for
         // Sysprep identities whose encryption flags are set, encrypted passwords.
         encryptPasswordIfNecessary(manager, spec);
         // Call the SDK method
         manager.create(spec.config);

         // We want the manager to fill the result of the operation
         opResult.entity = manager._getRef();
         // The name is taken from the config as given, because this path does not pass it through
         // getCustomizationSpecUniqueName.
         opResult.result = spec.config.getInfo().getName();
      } catch (Exception e) {
         _logger.error("Error occurred while creating vm customization spec.",
               e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Clone the specified customization spec. The copy is named with the
    * localized copy name pattern; if that name is taken, a counter in
    * parentheses is appended and incremented until the name is unique.
    */
   public OperationResult add(VmCustomizationCopySpec spec) {
      OperationResult opResult = new OperationResult();
      try {
         CustomizationSpecManager manager = this._customizationSpecService
               .getCustomizationSpecManager(spec.customizationSpecManager);

         // The localized pattern is formatted with the source spec name, and the result is then
         // made unique. For example, if the formatted name N already exists, the copy becomes
         // N(2), or N(3) if N(2) is also taken.
         String newName = MixedServiceUtil
               .getLocalizedString("VmCustomization.copyName");
         newName = String.format(newName, spec.specName);

         newName = getCustomizationSpecUniqueName(manager, newName);

         // Server-side copy within the same manager, so the entity reported is the reference
         // passed in.
         manager.duplicate(spec.specName, newName);

         opResult.entity = spec.customizationSpecManager;
         opResult.result = newName;
      } catch (Exception e) {
         _logger.error("Error occurred while cloning vm customization spec.", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Implementation for duplicating a VM guest customization spec.
    */
   public OperationResult add(VmCustomizationDuplicateSpec spec) {

      // These checks run outside the try, so a missing field throws a NullPointerException to the
      // caller instead of becoming a fault on the result.
      Validate.notNull(spec.newSpecName);
      Validate.notNull(spec.newSpecDesc);
      Validate.notNull(spec.sourceSpecName);
      Validate.notNull(spec.sourceSpecManagerRef);
      Validate.notNull(spec.targetVcGuid);

      OperationResult opResult = new OperationResult();
      try {
         CustomizationSpecManager sourceSpecManager = this._customizationSpecService
               .getCustomizationSpecManager(spec.sourceSpecManagerRef);

         CustomizationSpecItem sourceSpecItem = sourceSpecManager
               .get(spec.sourceSpecName);

         // we give warning when target vc does not support the source
         // support.
         customizationValidator.checkAutoLogon(sourceSpecItem);

         ManagedObjectReference affectedSpecManagerRef = null;
         String newName = null;
         // target VC is the source VC, replace spec keep public key unchanged.
         if (spec.sourceSpecManagerRef.getServerGuid()
               .equals(spec.targetVcGuid)) {
            affectedSpecManagerRef = spec.sourceSpecManagerRef;

            newName = getCustomizationSpecUniqueName(sourceSpecManager,
                  spec.newSpecName);

            // The fetched item is renamed and given the new description in place, then passed to
            // create as a new spec rather than copied through duplicate.
            sourceSpecItem.getInfo().setName(newName);
            sourceSpecItem.getInfo().setDescription(spec.newSpecDesc);

            // Same manager, so the item's encryption key already belongs to it and is left
            // unchanged.
            sourceSpecManager.create(sourceSpecItem);
         } else {
            FetchedManagedObject<CustomizationSpecManager> customizationSpecManager = this._customizationSpecService
                  .getCustomizationSpecManager(spec.targetVcGuid);

            affectedSpecManagerRef = customizationSpecManager.getMor();
            CustomizationSpecManager targetSpecManager = customizationSpecManager
                  .getManagedObject();

            newName = getCustomizationSpecUniqueName(targetSpecManager,
                  spec.newSpecName);

            sourceSpecItem.getInfo().setName(newName);
            sourceSpecItem.getInfo().setDescription(spec.newSpecDesc);

            // we give warning when target public key does not support
            // source
            // spec encrypted password.
            customizationValidator.checkPublicKey(targetSpecManager,
                  sourceSpecItem);
            // This must come after checkPublicKey, because the check compares the item's original
            // key with the target key. Setting the target key first would make the keys equal and
            // skip the password clearing.
            sourceSpecItem.getSpec()
                  .setEncryptionKey(targetSpecManager.getEncryptionKey());

            targetSpecManager.create(sourceSpecItem);
         }

         opResult.entity = affectedSpecManagerRef;
         opResult.result = newName;
      } catch (Exception e) {
         _logger.error("Error occurred while cloning vm customization spec.", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Implementation for importing a new VM guest customization spec.
    */
   public OperationResult add(VmCustomizationImportSpec spec) {
      OperationResult opResult = new OperationResult();
      try {
         CustomizationSpecManager manager = this._customizationSpecService
               .getCustomizationSpecManager(spec.customizationSpecManager);

         // Set before any step that can fail, so a failed import still reports which manager was
         // involved.
         opResult.entity = manager._getRef();

         CustomizationSpecItem specItem = spec.customizationSpecItem;

         // according to the requirement if the spec already exists its
         // name should be changed
         String origName = specItem.getInfo().getName();
         // The name comes from the item parsed from the imported XML; if it is taken, a counter
         // suffix is added.
         String newName = getCustomizationSpecUniqueName(manager, origName);
         specItem.getInfo().setName(newName);

         // The item is re-keyed to this manager, but its passwords are neither re-encrypted nor
         // checked here. Clearing mismatched passwords happens in checkImport on the item that
         // validation parsed.
         specItem.getSpec().setEncryptionKey(manager.getEncryptionKey());
         manager.create(specItem);

         // Returns the whole item, including any renamed name, rather than just the name.
         opResult.result = specItem;
      } catch (Exception e) {
         _logger.error("Error occurred while importing vm customization spec.",
               e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Implementation for removing a VM guest customization spec.
    */
   public OperationResult remove(ManagedObjectReference specManagerRef,
         VmCustomizationRemovalSpec spec) {
      OperationResult opResult = new OperationResult();
      try {

         CustomizationSpecManager manager = this._customizationSpecService
               .getCustomizationSpecManager(specManagerRef);

         // delete returns nothing, so the reference and spec name passed in are echoed back as the
         // result.
         manager.delete(spec.specName);

         // the delete method returns nothing
         opResult.entity = specManagerRef;
         opResult.result = spec.specName;
      } catch (Exception e) {
         _logger.error("Error occurred while deleting vm customization spec.",
               e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Implementation for renaming a VM guest customization spec.
    */
   public OperationResult apply(ManagedObjectReference specManager,
         VmCustomizationRenameSpec renameSpec) {
      OperationResult opResult = new OperationResult();
      try {

         CustomizationSpecManager manager = this._customizationSpecService
               .getCustomizationSpecManager(specManager);

         // When the names differ, the rename goes to validatedName, the unique name filled in by
         // validate(Object, VmCustomizationRenameSpec), which may carry a suffix such as (2).
         if (!renameSpec.newName.equals(renameSpec.oldName)) {
            manager.rename(renameSpec.oldName, renameSpec.validatedName);
         }
         // the rename method returns nothing
         opResult.entity = specManager;
         // validatedName is reported even when the names matched and no rename took place.
         opResult.result = renameSpec.validatedName;
      } catch (Exception ex) {
         _logger.error("Error occurred while renaming vm customization spec.",
               ex);
         opResult.error = MixedUtil.getMethodFault(ex);
      }
      return opResult;
   }

   /**
    * Implementation for editing a VM guest customization spec.
    */
   public OperationResult apply(ManagedObjectReference specManager,
         VmCustomizationEditSpec editSpec) {
      OperationResult opResult = new OperationResult();
      try {

         CustomizationSpecManager manager = this._customizationSpecService
               .getCustomizationSpecManager(specManager);
         // Runs before rename and overwrite so that the config written by overwrite holds the
         // encryption key and any encrypted passwords.
         encryptPasswordIfNecessary(manager, editSpec);
         String editedSpecName = editSpec.newName;

         // When newName is null or equal to oldName, no rename happens and the result reports
         // newName as given, which may be null.
         if (editSpec.newName != null
               && !editSpec.newName.equals(editSpec.oldName)) {

            editedSpecName = getCustomizationSpecUniqueName(manager,
                  editSpec.newName);
            manager.rename(editSpec.oldName, editedSpecName);
            // Keeps the config's name in step with the renamed spec, so a following overwrite
            // targets the spec under its new name.
            editSpec.config.getInfo().setName(editedSpecName);
         }

         // A rename on its own does not need overwrite; the config is written only when the spec
         // content was changed.
         if (editSpec.isSpecModified) {
            manager.overwrite(editSpec.config);
         }

         opResult.result = editedSpecName;
         opResult.entity = specManager;
      } catch (Exception ex) {
         _logger.error("Error occurred while renaming vm customization spec.",
               ex);
         opResult.error = MixedUtil.getMethodFault(ex);
      }
      return opResult;
   }

   /**
    * Encrypt the passwords of the spec.
    * @param manager
    * @param spec
    * @throws Exception 
    */
   private void encryptPasswordIfNecessary(
         CustomizationSpecManager manager, VmCustomizationSpec spec) throws Exception {

      // Only Sysprep identities are handled; for any other identity neither the key nor the
      // passwords are touched.
      Specification specification = spec.config.getSpec();

      if (specification.getIdentity() instanceof Sysprep) {
         // Get the encryption key
         byte[] key;
         // The manager's key is written into the specification even when neither password ends up
         // encrypted.
         key = manager.getEncryptionKey();

         // Set the same encryption key to the specification
         specification.encryptionKey = key;

         // Get the identity and its password
         Sysprep identity = (Sysprep) specification.getIdentity();
         // Each password is encrypted only when its flag in spec.passwordEncryption is set and
         // isPasswordEncryptionNeeded returns true, meaning the Password object exists and its
         // plainText flag is false. The encrypted Base64 text replaces the value in place.
         Password password = identity.getGuiUnattended().getPassword();

         // Encrypt if necessary and available
         if (spec.passwordEncryption.encryptAdminPassword
               && this._vmCustomizationPasswordService
                     .isPasswordEncryptionNeeded(password)) {
            password.value = this._vmCustomizationPasswordService
                  .encryptPassword(key, password.value);
         }

         // Get the domain admin password
         password = identity.getIdentification().getDomainAdminPassword();

         // Encrypt if necessary and available
         if (spec.passwordEncryption.encryptDomainPassword
               && this._vmCustomizationPasswordService
                     .isPasswordEncryptionNeeded(password)) {
            password.value = this._vmCustomizationPasswordService
                  .encryptPassword(key, password.value);
         }
      }
   }

   /**
    * Implementation method for customization rename operations. The validation
    * assigns a unique name for the new spec to the rename spec.
    * @throws Exception 
    */
   public ValidationResult validate(Object entity,
         VmCustomizationRenameSpec spec) throws Exception {
      // The entity must be a ManagedObjectReference; the cast and manager lookup can throw, and
      // those exceptions propagate because nothing here catches them.
      CustomizationSpecManager manager = this._customizationSpecService
            .getCustomizationSpecManager((ManagedObjectReference) entity);
      // just generate a unique name for the new spec.
      String newName = getCustomizationSpecUniqueName(manager, spec.newName);
      // The spec itself is returned, carrying validatedName. For example, if "Spec" already
      // exists, validatedName becomes "Spec(2)", which the rename apply then uses.
      ValidationResult result = new ValidationResult();
      spec.validatedName = newName;
      result.result = spec;
      return result;
   }

   /**
    * Implementation method for customization add operations. It will validate
    * customization's name
    * @throws Exception 
    */
   public ValidationResult validate(Object entity,
         VmCustomizationNameValidationSpec spec) throws Exception {
      CustomizationSpecManager manager = this._customizationSpecService
            .getCustomizationSpecManager((ManagedObjectReference) entity);
      ValidationResult result = new ValidationResult();
      // The result is true when a spec with this name already exists in the manager, and false
      // otherwise.
      result.result = false;
      if (manager.exists(spec.specName)) {
         result.result = true;
      }
      return result;
   }

   /**
    * Implementation method for customization import operation validation.
    */
   public ValidationResult validate(Object entity,
         VmCustomizationImportValidationSpec spec) {
      // checkImport catches its own exceptions and reports them as a fault on the returned result.
      ValidationResult result = this.customizationValidator
            .checkImport(spec);
      return result;
   }

   /**
    * Implementation method for customization duplicate operation validation.
    * @throws Exception 
    */
   public ValidationResult validate(ManagedObjectReference sourceSpecManagerRef,
         VmCustomizationDuplicateSpec spec) throws Exception {
      // These null checks throw a NullPointerException before delegating; the duplicate check
      // itself runs against spec.sourceSpecManagerRef.
      Validate.notNull(spec.targetVcGuid);
      Validate.notNull(spec.sourceSpecManagerRef);
      Validate.notNull(spec.sourceSpecName);

      ValidationResult result = this.customizationValidator
            .checkDuplicate(spec);

      return result;
   }

   /**
    * Makes a name unique by first cutting it to 255 characters, then, while it exists, trying
    * name(2), name(3) and so on, with one exists call per candidate. The base is trimmed so name
    * plus "(n)" stays within 255, and the trimmed base is kept for later tries. For example, with
    * a taken 255-character name: cnt=2, toAppend=3, the base is cut to 252 and gives 252+"(2)"=255
    * characters. At (10), toAppend=4 and the base shrinks to 251.
    */
   private static String getCustomizationSpecUniqueName(CustomizationSpecManager specManager, String name) {
      int cnt = 1;
      String newName = name;

      if (newName.length() > SPEC_NAME_MAX_LENGTH) {
         newName = newName.substring(0, SPEC_NAME_MAX_LENGTH);
      }

      while (specManager.exists(newName)) {
         cnt++;
         String cntString = Integer.toString(cnt);
         // we need to cut off the end of name if it will be too long
         int toAppend = cntString.length() + 2;
         if (name.length() + toAppend > SPEC_NAME_MAX_LENGTH) {
            name = name.substring(0, SPEC_NAME_MAX_LENGTH - toAppend);
         }
         newName = name + "(" + cntString + ")";
      }

      return newName;
   }
}
