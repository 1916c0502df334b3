/*
 * Serves read-only VM properties for the alias UI: the raw and string-only lists of mapped aliases
 * in the guest, and whether mapping is available based on power state. Both list methods decrypt
 * the caller's credentials, list aliases through the alias manager, then return a freshly
 * encrypted copy of the credentials. The caller can reuse that copy on the next call without
 * holding the plain password. The string-only variant turns each alias into text, including the
 * certificate subject decoded from its Base64 certificate.
 */
package com.vmware.vsphere.client.vm.guest.auth.impl;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.guest.AliasManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.data.util.QueryDataUtil;
import com.vmware.vsphere.client.vm.guest.auth.GuestAuthSpec;
import com.vmware.vsphere.client.vm.guest.auth.GuestMappedAliasesData;
import com.vmware.vsphere.client.vm.guest.auth.GuestMappedAliasesResult;
import com.vmware.vsphere.client.vm.guest.auth.NamePasswordGuestAuthSpec;

import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements property provider to retrieve mapped aliases information from a
 * virtual machine.
 */
public class VmGuestAliasPropertyProvider implements PropertyProviderBean {
   private static Log _logger = LogFactory.getLog(VmGuestAliasPropertyProvider.class);
   /**
    * Property path queried through the data service to read the VM's power state.
    */
   private static String PROPERTY_VM_POWER_STATE = "runtime.powerState";
   private DataService _dataService;

   public VmGuestAliasPropertyProvider(DataService dataService) {
      _dataService = dataService;
   }

   @type("VirtualMachine")
   public GuestMappedAliasesData getGuestMappedAliases(ManagedObjectReference vmRef,
         GuestAuthSpec guestAuthSpec) throws Exception {

      // There is no try here, so lookup, decryption or listing failures propagate to the caller.
      final AliasManager aliasMgr = VmGuestUtilities.getAliasManager(vmRef);
      final GuestMappedAliasesData result = new GuestMappedAliasesData();

      guestAuthSpec = VmGuestUtilities.decrypt(guestAuthSpec, vmRef);
      final AliasManager.GuestMappedAliases[] mappedAliasesArray =
            aliasMgr.listMappedAliases(vmRef, guestAuthSpec.guestAuth);

      result.mappedAliases = mappedAliasesArray;

      // After decrypt the spec is always unencrypted, so encrypt builds a new encrypted copy with
      // a new random IV even when the caller sent plain credentials.
      result.guestAuthSpec = VmGuestUtilities.encrypt(guestAuthSpec, vmRef);
      return result;
   }

   /**
    * Get the information of mapped aliases on a virtual machine.
    * 
    * @param vmRef
    *           The reference of the virtual machine
    * @param npguestAuthSpec
    *           The name and password guest authentication specification
    * @return The list of mapped aliases in the virtual machine
    * @throws Exception
    */
   @type("VirtualMachine")
   public GuestMappedAliasesResult getGuestOsMappedAliases(ManagedObjectReference vmRef,
         NamePasswordGuestAuthSpec npguestAuthSpec) throws Exception {
      final AliasManager aliasMgr = VmGuestUtilities.getAliasManager(vmRef);
      // The name/password spec is converted to the generic form so the shared decrypt and encrypt
      // helpers apply.
      GuestAuthSpec internalSpec = npguestAuthSpec.getGuestAuthSpec();
      final GuestMappedAliasesResult result = new GuestMappedAliasesResult();

      AliasManager.GuestMappedAliases[] mappedAliasesArray = null;

      // Decryption is outside the try, so bad or stale encrypted credentials throw instead of
      // filling result.error.
      internalSpec = VmGuestUtilities.decrypt(internalSpec, vmRef);
      // Starts empty so that success is reported as an empty error string.
      result.error = "";

      // On a listing failure, mappedAliases stays null and error holds the exception message,
      // which can itself be null.
      try {
         mappedAliasesArray = aliasMgr.listMappedAliases(vmRef, internalSpec.guestAuth);
         result.mappedAliases = new GuestMappedAliasesResult.GuestAlias[mappedAliasesArray.length];
         for (int i = 0; i < mappedAliasesArray.length; i++) {
            result.mappedAliases[i] = newGuestAlias(mappedAliasesArray[i]);
         }
      } catch (Exception e) {
         result.error = e.getMessage();
      }

      // Credentials are re-encrypted on both success and listing failure, so the caller always
      // gets them back in encrypted form.
      result.guestAuthSpec = VmGuestUtilities.encrypt(internalSpec, vmRef);
      return result;
   }

   /**
    * True if the virtual machine is powered on.
    * 
    * @param vmRef
    *           The reference of the virtual machine
    * @return boolean
    * @throws Exception
    */
   @type("VirtualMachine")
   public boolean getIsGuestOsMappingEnabled(ManagedObjectReference vmRef) throws Exception {
      // Reads only the power state of this one VM from the data service.
      final QueryUtil.PropertyValueMap resultMap =
            QueryDataUtil.getPropertiesValue(_dataService, new ManagedObjectReference[] { vmRef },
                  new String[] { PROPERTY_VM_POWER_STATE });
      final PropertyValue powerStatePropValue = resultMap.getProperty(vmRef, PROPERTY_VM_POWER_STATE);
      final VirtualMachine.PowerState powerState = (VirtualMachine.PowerState) powerStatePropValue.value;
      // Only poweredOn yields true; poweredOff and suspended yield false.
      boolean isVmPoweredOn = (powerState == VirtualMachine.PowerState.poweredOn);

      return isVmPoweredOn;
   }

   /**
    * Use X500 format, the same as used by the STS signing certificate on VC
    * 
    * @param base64Cert
    *           Base64-encoded X509 certificate
    * @return String Subject of the certificate
    */
   static String decodeCertificateSubject(String base64Cert) {
      // Starts empty, so a certificate that fails with an encoding error yields an empty subject
      // rather than null.
      String base64CertSubject = "";
      try {
         X509Certificate cert = CertificateUtil.decodeCertificate(base64Cert);
         // RFC1779 formats the distinguished name with keywords such as CN and OU, separated by
         // commas.
         base64CertSubject = cert.getSubjectX500Principal().getName("RFC1779");
      } catch (UnsupportedEncodingException e) {
         _logger.error("Failed to decode STS signing certificate", e);
      }

      return base64CertSubject;
   }

   /**
    * Copies the username and certificate, and takes the name of the first subject only.
    */
   private GuestMappedAliasesResult.GuestAlias newGuestAlias(AliasManager.GuestMappedAliases alias) {
      final GuestMappedAliasesResult.GuestAlias result = new GuestMappedAliasesResult.GuestAlias();
      result.username = alias.username;
      result.base64Cert = alias.getBase64Cert();
      // ArrayUtils.isEmpty covers both a null and an empty subject array.
      final AliasManager.GuestAuthSubject subject =
            ArrayUtils.isEmpty(alias.getSubjects()) ? null : alias.getSubjects()[0];
      // A subject that is not a named subject, or no subject at all, gives an empty string.
      result.subject = subject instanceof AliasManager.GuestAuthNamedSubject
            ? ((AliasManager.GuestAuthNamedSubject) subject).getName() : "";
      // Decoded from the certificate just copied; an encoding failure leaves it empty.
      result.base64CertSubject = decodeCertificateSubject(result.base64Cert);
      return result;
   }
}
