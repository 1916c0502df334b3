package com.vmware.vsphere.client.vm.storageDrs.impl;

import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Holds the StorageResourceManager of the server that owns the given reference. It is looked up
 * once and then cached for the life of this instance.
 */
public class StorageRecommendationsManager {
   private ManagedObjectReference  _mor;
   private StorageResourceManager _storageResMgr;

   public StorageRecommendationsManager(ManagedObjectReference managedObjectRef) {
      _mor = managedObjectRef;
   }

   /**
    * A null or empty array returns without a server call. InvalidArgument is rethrown unless
    * ignoreMissingKeys is true, and every other exception always propagates.
    */
   public void cancelDatastoreRecommendations(String[] recommendations, Boolean ignoreMissingKeys) throws Exception {
      if (ArrayUtils.isEmpty(recommendations)) {
         return;
      }

      try {
         StorageResourceManager storageManager = getStorageResourceManager();
         storageManager.cancelRecommendation(recommendations);
      } catch (InvalidArgument e) {
         if (!ignoreMissingKeys) {
            throw e;
         }
         // otherwise swallow the exception
      }
   }

   public ManagedObjectReference applyDatastoreRecommendations(String[] recommendations) throws Exception {
      StorageResourceManager storageManager = getStorageResourceManager();
      return storageManager.applyRecommendation(recommendations);
   }

   /**
    * Resolved from the service instance of the server named by _mor's GUID. After the first
    * success, later calls return the cached manager without asking again.
    */
   protected StorageResourceManager getStorageResourceManager() throws Exception {
      if (_storageResMgr != null) {
         return _storageResMgr;
      }

      String serverGuid = _mor.getServerGuid();
      VcService vcService = VimSessionUtil.getService(serverGuid);

      ServiceInstanceContent content = vcService.getServiceInstanceContent();
      _storageResMgr = (StorageResourceManager) ManagedObjectUtil.getManagedObject(content.storageResourceManager);

      return _storageResMgr;
   }
}
