package com.vmware.vsphere.client.h5.vm.util;

import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.vim.encryption.CryptoManagerKmip;
import com.vmware.vim.binding.vim.encryption.KeyProviderId;
import com.vmware.vim.binding.vim.encryption.KmipClusterInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.spbm.LocationLookupException;
import com.vmware.vsphere.client.spbm.PbmService;
import com.vmware.vsphere.client.spbm.PbmServiceFactory;
import com.vmware.vsphere.client.spbm.impl.PbmServiceUnableToConnectException;
import com.vmware.vsphere.client.spbm.util.PbmSessionUtil;

/**
 * The type contains util functions related to vm encryption work
 */
public class VmCryptoUtil  {
   /**
    * Get cryptoManagerKMIP from cryptoManager with specified Mor.
    *
    * @param moRef the mor can be any management object
    * @return the kmipCryptoManager
    */

   public static CryptoManagerKmip getCryptoManager(ManagedObjectReference moRef) throws Exception {
      String serverGuid = moRef.getServerGuid();
      VcService service = VimSessionUtil.getService(serverGuid);

      // No session service for the object's server GUID is reported as a MethodFault, not as a
      // null return.
      if (service == null) {
         throw new MethodFault("error.notRootFolder");
      }

      ManagedObjectReference cryptoManagerMOR = service.getServiceInstanceContent().cryptoManager;

      // Null means the server exposes no crypto manager, so callers must check for null before
      // use.
      if (cryptoManagerMOR == null) {
         return null;
      }

      // The cast requires the managed object to be a CryptoManagerKmip; any other type throws
      // ClassCastException.
      CryptoManagerKmip cryptoManagerKmip = (CryptoManagerKmip) (ManagedObjectUtil.getManagedObject(cryptoManagerMOR));

      return cryptoManagerKmip;
   }

   /**
    * @param keyProviderId  the key provider Id would like to check
    * @param cryptoManager  the cryptoManager instance which manage the key provider
    * @return  is KMIP provider trusted
    */
   public static boolean isTrustedKeyProvider(KeyProviderId keyProviderId, CryptoManagerKmip cryptoManager) {
      // The constant is on the left, so a null management type from an unknown provider gives
      // false.
      return KmipClusterInfo.KmsManagementType.trustAuthority.toString().
         equals(getKeyProviderManagementType(keyProviderId, cryptoManager));
   }

   /**
    * @param keyProviderId  the key provider Id would like to check
    * @param cryptoManager  the cryptoManager instance which manage the key provider
    * @return  the management type of given key provider
    */
   public static String getKeyProviderManagementType(KeyProviderId keyProviderId, CryptoManagerKmip cryptoManager) {
      KmipClusterInfo[] keyProviders = cryptoManager.listKmsClusters(false, -1, -1);
      // A null list is treated like a missing provider and also yields null.
      if (keyProviders == null) {
         return null;
      }

      for (KmipClusterInfo clusterInfo: keyProviders) {
         // Providers are matched on the id field only, and the first match wins.
         if (clusterInfo.clusterId.id.equals(keyProviderId.id)) {
            return clusterInfo.managementType;
         }
      }
      return null;
   }

   /**
    * @param moRef the mor can be any management object
    * @return  ProfileManager from PbmSession
    */
   public static ProfileManager getProfileManager(ManagedObjectReference moRef, PbmServiceFactory pbmServiceFactory)
         throws LocationLookupException, PbmServiceUnableToConnectException {
      // The PBM service is resolved from the server GUID of the given object, so it targets the
      // same server as that object.
      PbmService pbmService = PbmSessionUtil.getService(moRef.getServerGuid(), pbmServiceFactory);
      return pbmService.getProfileManager();
   }
}
