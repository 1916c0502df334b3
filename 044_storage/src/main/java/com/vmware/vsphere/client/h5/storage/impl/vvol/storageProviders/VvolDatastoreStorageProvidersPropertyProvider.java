/*
 * Serves the vvolStorageProvidersViewData datastore property by reading the datastore's
 * datastoreStorageProvidersData through the query service obtained in the constructor and handing
 * that provider array to VvolStorageProvidersViewData.newInstance.
 */
package com.vmware.vsphere.client.h5.storage.impl.vvol.storageProviders;

import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.VimVasaProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.commonservice.util.QueryServiceUtil;
import com.vmware.vsphere.client.h5.storage.data.datastore.vvol.VvolStorageProvidersViewData;

/**
 * Provider of VVOL datastore storage providers data.
 */
public class VvolDatastoreStorageProvidersPropertyProvider {
   private static final String DATASTORE_STORAGE_PROVIDERS_DATA_PROP =
         "datastoreStorageProvidersData";

   private QueryService _queryService;

   public VvolDatastoreStorageProvidersPropertyProvider(QueryServiceFactory queryServiceFactory) {
      _queryService = queryServiceFactory.getQueryService();
   }

   @PropertyProvider("Datastore/vvolStorageProvidersViewData")
   public VvolStorageProvidersViewData
         getVvolStorageProvidersViewData(ManagedObjectReference dsRef) {
      // The cast expects a VimVasaProviderInfo array; whatever the query returns, null included,
      // is passed unchanged to newInstance.
      VimVasaProviderInfo[] providerInfos = (VimVasaProviderInfo[]) QueryServiceUtil.queryProperty(_queryService,
            dsRef,
            DATASTORE_STORAGE_PROVIDERS_DATA_PROP);

      return VvolStorageProvidersViewData.newInstance(providerInfos);
   }
}
