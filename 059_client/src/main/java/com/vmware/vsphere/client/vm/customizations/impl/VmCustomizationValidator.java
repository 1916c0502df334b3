/*
 * Checks whether customization specs can be imported into, or duplicated to, a vCenter, and while
 * doing so adjusts the checked spec item in place. checkImport parses the XML through the manager
 * and runs the public-key and auto-logon checks. checkDuplicate reads the caller's granted
 * privileges on the target vCenter's root folder, runs the key check only when the target differs
 * from the source, then runs the auto-logon check. checkPublicKey and checkAutoLogon return false
 * when they had to clear passwords or turn off auto-logon, and VmCustomizationMutationProvider
 * also calls them directly. checkImport turns exceptions into a fault, while checkDuplicate lets
 * them propagate.
 */
package com.vmware.vsphere.client.vm.customizations.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vim.binding.vim.CustomizationSpecManager;
import com.vmware.vim.binding.vim.vm.customization.Sysprep;
import com.vmware.vim.binding.vim.vm.customization.SysprepText;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationDuplicateSpec;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationDuplicateValidationResult;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationImportValidationResult;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationImportValidationSpec;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmCustomizationValidator {
   private static Log _logger = LogFactory.getLog(VmCustomizationValidator.class);

   /**
    * Privilege names passed together to AuthorizationUtil.isPrivilegeGranted against those granted
    * on the target vCenter.
    */
   private static String MODIFY_SPEC_PRIV = "VirtualMachine.Provisioning.ModifyCustSpecs";

   private static String READ_SPEC_PRIV = "VirtualMachine.Provisioning.ReadCustSpecs";

   /**
    * Obtained once in the constructor and used only for the privilege query.
    */
   private final QueryService queryService;

   public VmCustomizationValidator(
         QueryServiceFactory queryServiceFactory) {
      this.queryService = queryServiceFactory.getQueryService();
   }


   /**
    * Implementation method for customization import operation validation.
    */

   public ValidationResult checkImport(VmCustomizationImportValidationSpec spec) {
      ValidationResult result = new ValidationResult();

      try {
         CustomizationSpecManager manager = (CustomizationSpecManager) ManagedObjectUtil
               .getManagedObject(spec.customizationSpecManager);

         // This assertion only runs when the JVM has assertions enabled; otherwise empty text goes
         // straight to xmlToSpecItem.
         assert spec.customizationSpecText.length() > 0;

         CustomizationSpecItem specItem = manager
               .xmlToSpecItem(spec.customizationSpecText);

         VmCustomizationImportValidationResult validationResult = new VmCustomizationImportValidationResult();

         validationResult.customizationSpecItem = specItem;

         // checkPublicKey may clear passwords on specItem, the same object returned in
         // customizationSpecItem, so the caller receives the already stripped item.
         validationResult.keyValidationSucceeded = checkPublicKey(manager,
               specItem);
         validationResult.autoLogonValidationSucceeded = checkAutoLogon(specItem);

         result.result = validationResult;
      } catch (Exception ex) {
         _logger.error("Error occurred while importing vm customization spec.",
               ex);
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

   /**
    * Implementation method for customization duplicate operation validation.
    * @throws Exception 
    */

   public ValidationResult checkDuplicate(VmCustomizationDuplicateSpec spec)
         throws Exception {

      VmCustomizationDuplicateValidationResult result = new VmCustomizationDuplicateValidationResult();

      // The target vCenter is addressed through its root folder, which is the object whose granted
      // privileges are queried.
      ManagedObjectReference targetVcRef = ManagedObjectUtil
            .getRootFolder(spec.targetVcGuid);
      // check privileges on target vc

      ResultSet privResult = queryService.select("grantedPrivileges")
            .from(targetVcRef.getType())
            .where("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL, targetVcRef).fetch();

      // Uses the first row of the query; an empty result would throw here, and the exception
      // propagates to the caller.
      String[] grantedVcPrivs = (String[]) ((ResourceItem) privResult.getItems().get(0))
            .get("grantedPrivileges");

      result.hasVcPrivileges = AuthorizationUtil
            .isPrivilegeGranted(new String[] { MODIFY_SPEC_PRIV,
                  READ_SPEC_PRIV }, grantedVcPrivs);

      CustomizationSpecManager sourceSpecManager = (CustomizationSpecManager) ManagedObjectUtil
            .getManagedObject(spec.sourceSpecManagerRef);

      CustomizationSpecItem sourceSpecItem = sourceSpecManager
            .get(spec.sourceSpecName);

      // target VC is the source VC.
      if (spec.sourceSpecManagerRef.getServerGuid()
            .equals(spec.targetVcGuid)) {

         // On the same vCenter the item's key already belongs to the manager, so no key check runs
         // and nothing is cleared.
         result.keyValidationSucceeded = true;

      } else {

         // Looks up the target manager from the vCenter's service instance content, the same
         // lookup VmCustomizationSpecService does by GUID.
         VcService vcService = VimSessionUtil.getService(spec.targetVcGuid);
         ManagedObjectReference targetSpecManagerRef = vcService
               .getServiceInstance().getContent()
               .getCustomizationSpecManager();

         CustomizationSpecManager targetSpecManager = (CustomizationSpecManager) ManagedObjectUtil
               .getManagedObject(targetSpecManagerRef);

         // we give warning when target public key does not support
         // source
         // spec encrypted password.
         result.keyValidationSucceeded = checkPublicKey(targetSpecManager,
               sourceSpecItem);
      }

      // Runs after the key check, so it sees the item as checkPublicKey left it.
      result.autoLogonValidationSucceeded = checkAutoLogon(sourceSpecItem);

      ValidationResult valRes = new ValidationResult();
      valRes.result = result;

      return valRes;
   }

   /**
    * The checks run in order and return true as soon as one passes: non-Windows specs, SysprepText
    * identities, equal encryption keys (Arrays.equals, so two null keys also match), or no admin
    * or domain password. Otherwise each present password is set to an empty plain-text value and
    * false is returned.
    */
   public boolean checkPublicKey(CustomizationSpecManager specMgr,
         CustomizationSpecItem specItem) {

      // the check is done only for windows
      if (!"Windows".equalsIgnoreCase(specItem.getInfo().getType())) {
         return true;
      }

      // no passwords, no problem
      if (specItem.getSpec().getIdentity() instanceof SysprepText) {
         return true;
      }

      byte[] key = specMgr.getEncryptionKey();

      if (Arrays.equals(key, specItem.getSpec().getEncryptionKey())) {
         return true;
      }
      Sysprep identity = (Sysprep) specItem.getSpec().getIdentity();
      if (identity.getGuiUnattended().getPassword() == null
            && identity.getIdentification().getDomainAdminPassword() == null) {
         return true;
      }

      if (identity.getGuiUnattended().getPassword() != null) {
         identity.getGuiUnattended().getPassword().setValue("");
         identity.getGuiUnattended().getPassword().setPlainText(true);
         // A cleared admin password cannot be used for auto-logon, so auto-logon is turned off and
         // the logon count reset to 1.
         identity.getGuiUnattended().setAutoLogon(false);
         identity.getGuiUnattended().setAutoLogonCount(1);
      }

      if (identity.getIdentification().getDomainAdminPassword() != null) {
         identity.getIdentification().getDomainAdminPassword().setValue("");
         identity.getIdentification().getDomainAdminPassword().setPlainText(true);
      }

      return false;
   }

   /**
    * Returns false, after turning off auto-logon and setting the count to 1, only for a Windows
    * Sysprep spec that has auto-logon on but no admin password; every other case returns true
    * unchanged.
    */
   public boolean checkAutoLogon(CustomizationSpecItem specItem) {

      // the check is done only for windows
      if (!"Windows".equalsIgnoreCase(specItem.getInfo().getType())) {
         return true;
      }

      // no passwords, no problem
      if (specItem.getSpec().getIdentity() instanceof SysprepText) {
         return true;
      }

      Sysprep identity = (Sysprep) specItem.getSpec().getIdentity();
      // auto log on without password, not possible
      if (identity.getGuiUnattended().isAutoLogon()
            && identity.getGuiUnattended().getPassword() == null) {

         identity.getGuiUnattended().setAutoLogon(false);
         identity.getGuiUnattended().setAutoLogonCount(1);
         return false;
      }

      return true;
   }
}
