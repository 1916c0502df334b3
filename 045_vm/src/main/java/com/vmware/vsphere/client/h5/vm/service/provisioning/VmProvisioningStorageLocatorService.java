package com.vmware.vsphere.client.h5.vm.service.provisioning;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.h5.storage.util.H5StorageUtil;
import com.vmware.vsphere.client.h5.vm.model.storagelocator.StorageLocatorDatastoreRawData;
import com.vmware.vsphere.client.h5.vm.model.storagelocator.StorageLocatorItemsData;
import com.vmware.vsphere.client.h5.vm.model.storagelocator.StorageLocatorItemsFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Utility class to retrieve all the data required by the storage location selection panel.
 */
public class VmProvisioningStorageLocatorService {

   /**
    * Used both as the selected property and as the key when reading the result item, so the two
    * must stay the same.
    */
   private static final String PROPERTY_DATASTORE = "datastore"; //$NON-NLS-1$

   private final QueryService _queryService;
   private final QueryBindingService _queryBindingService;
   private final StorageLocatorItemsFactory _storageItemsFactory;

   /**
    * Creates storage locator service instance.
    */
   public VmProvisioningStorageLocatorService(QueryServiceFactory queryServiceFactory,
         QueryBindingServiceFactory queryBindingServiceFactory,
         StorageLocatorItemsFactory storageItemsFactory) {
      this._queryService = queryServiceFactory.getQueryService();
      this._queryBindingService = queryBindingServiceFactory.getQueryBindingService();
      this._storageItemsFactory = storageItemsFactory;
   }

   /**
    * Retrieves all the data required by the storage location selection panel.
    *
    * @param resource the compute resource to select datastores from
    * @param prefetchedDatastores List containing prefetched available datastores, may be null
    * @return StorageLocatorItemsData data
    */
   public StorageLocatorItemsData getStorageLocatorData(
         ManagedObjectReference resource,
         Object[] prefetchedDatastores) {
      Collection<StorageLocatorDatastoreRawData> rawData = getAvailableDatastores(
            resource,
            prefetchedDatastores);

      StorageLocatorItemsData result = _storageItemsFactory.fromDatastoreRawData(
            rawData,
            resource);

      return result;
   }

   private Collection<StorageLocatorDatastoreRawData> getAvailableDatastores(
         ManagedObjectReference resource,
         Object[] prefetchedResourceDatastores) {
      List<Object> datastores;
      // A non-null prefetched array always replaces the query, even when it is empty, in which
      // case no datastores are offered.
      if (prefetchedResourceDatastores != null) {
         datastores = Arrays.asList(prefetchedResourceDatastores);
      } else {
         datastores = getRelevantDatastoresForResource(resource);
      }

      Collection<StorageLocatorDatastoreRawData> rawData = getDatastoreData(datastores);

      // Filtering runs after binding because availability is read from the fetched summary.
      return filterAvailableDatastores(rawData);
   }

   private List<Object> getRelevantDatastoresForResource(ManagedObjectReference resource) {
      // Get relevant datastores from the resource
      ResultSet clusterDsResult = _queryService
            .select(PROPERTY_DATASTORE)
            .from(resource.getType())
            .where("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL, resource)
            .fetch();
      List<ResourceItem> resourceData = clusterDsResult.getItems();

      // Get datastores from host or cluster
      if (!resourceData.isEmpty()
            && resourceData.get(0).get(PROPERTY_DATASTORE) != null) {
         // Only the first result item is read; its datastore property is expected to be an array
         // of datastore references.
         return Arrays.asList((Object[]) (resourceData.get(0).get(PROPERTY_DATASTORE)));
      }

      // An empty list is returned when the resource has no matching item or its datastore property
      // is null.
      return Collections.emptyList();
   }

   /**
    * Retrieves properties of datastores using binding.
    */
   private Collection<StorageLocatorDatastoreRawData> getDatastoreData(
         Collection<Object> dsRefs) {
      // Empty or null input returns an empty list without calling the binding service.
      if (dsRefs == null || dsRefs.isEmpty()) {
         return Collections.emptyList();
      }

      Collection<StorageLocatorDatastoreRawData> result =
            _queryBindingService.prepare(StorageLocatorDatastoreRawData.class).fetch(
                  dsRefs);

      return result;
   }

   /**
    * Filters available datastores.
    * @param datastores list of raw data
    * @return Filtered list of raw data
    */
   private static Collection<StorageLocatorDatastoreRawData> filterAvailableDatastores(
         Collection<StorageLocatorDatastoreRawData> datastores) {

      // only datastores that are accessible, not in maintenance mode etc should be considered
      Collection<StorageLocatorDatastoreRawData> result = new ArrayList<>();
      for (StorageLocatorDatastoreRawData datastore : datastores) {
         // The null check in isAvailable runs first, so isVsanDirectDatastore is never called here
         // with a null summary.
         if (isAvailable(datastore) && !H5StorageUtil.isVsanDirectDatastore(datastore.summary)) {
            result.add(datastore);
         }
      }

      return result;
   }

   private static boolean isAvailable(StorageLocatorDatastoreRawData datastore) {
      // A null summary, an inaccessible datastore, or any maintenance mode other than the enum
      // name "normal" (including null) excludes the datastore.
      return datastore.summary != null &&
            datastore.summary.accessible &&
            Datastore.Summary.MaintenanceModeState.normal.toString().equals(datastore.summary.maintenanceMode);
   }
}
