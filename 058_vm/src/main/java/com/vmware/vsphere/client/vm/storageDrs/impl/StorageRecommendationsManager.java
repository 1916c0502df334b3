package com.vmware.vsphere.client.vm.storageDrs.impl;

import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

/**
 * Works with StorageResourceManager server side object in order to retrieve and modify storage
 * related recommendations for a virtual machine.
 */
public class StorageRecommendationsManager {

   /**
    * Used only to get the server GUID when the resource manager is first looked up.
    */
   private ManagedObjectReference _mor;

   private StorageResourceManager _storageResMgr;
   /**
    * Meaningful only after getStorageResourceManager has run, since that call sets it.
    */
   private boolean _cancelRecommendationSupported = false;

   public StorageRecommendationsManager(ManagedObjectReference managedObjectRef) {
      _mor = managedObjectRef;
   }

   /**
    * Invokes the StorageResourceMgr and cancels a recommendation
    * 
    * @param recommendations
    * @param ignoreMissingKeys
    * @throws Exception
    */
   public void cancelDatastoreRecommendations(String[] recommendations, Boolean ignoreMissingKeys)
         throws Exception {

      if (ArrayUtil.isNullOrEmpty(recommendations)) {
         // No recomendations for processing. Exit
         return;
      }

      try {
         // The manager must be fetched before the support check: the fetch sets the support flag.
         StorageResourceManager storageManager = getStorageResourceManager();
         // On servers without cancel support the call is skipped silently, with no error.
         if (!_cancelRecommendationSupported) {
            return;
         }

         storageManager.cancelRecommendation(recommendations);

      } catch (InvalidArgument e) {
         // VIM throws InvalidArgument Exception in case either one of the
         // recommendations is outdated
         // or current user lacks appropriate privileges. In case a VC
         // session is started without
         // logging, it is possible that recommendation was made outdated by
         // the previous VC
         // session, therefore ignoring outdated recommendations is allowed
         // in some scenarios.
         if (!ignoreMissingKeys) {
            // ignoreMissingKeys must be non-null here, or unboxing it throws.
            throw e;
         }
      }
   }

   /**
    * Applies a list of StorageDRS recommendations
    * 
    * @param recommendations
    * @throws Exception
    */
   public ManagedObjectReference applyDatastoreRecommendations(String[] recommendations)
         throws Exception {
      // No empty check here; the array goes to the server unchanged.
      StorageResourceManager storageManager = getStorageResourceManager();

      return storageManager.applyRecommendation(recommendations);

   }

   /**
    * Looked up once and cached. The support flag is computed only on that first lookup, and later
    * calls return the cached manager.
    */
   protected StorageResourceManager getStorageResourceManager() throws Exception {
      if (_storageResMgr != null) {
         return _storageResMgr;
      }

      String serverGuid = _mor.getServerGuid();
      _cancelRecommendationSupported = VcServiceUtil.isMNnextVcOrLater(serverGuid);
      VcService vcService = VimSessionUtil.getService(serverGuid);
      ServiceInstanceContent content = vcService.getServiceInstanceContent();

      _storageResMgr = (StorageResourceManager) ManagedObjectUtil.getManagedObject(
            content.storageResourceManager);
      return _storageResMgr;
   }
}
