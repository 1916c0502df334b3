package com.vmware.vsphere.client.h5.vm.service.migration;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.h5.storage.util.H5StorageUtil;
import com.vmware.vsphere.client.h5.vm.model.migration.VmMigrationStorageLocatorSpec;
import com.vmware.vsphere.client.h5.vm.model.storagelocator.StorageLocatorDatastoreRawData;
import com.vmware.vsphere.client.h5.vm.model.storagelocator.StorageLocatorItemsData;
import com.vmware.vsphere.client.h5.vm.model.storagelocator.StorageLocatorItemsFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Service providing data for virtual machine migration storage to be displayed
 * in the storage locator of vm-migration flow.
 */
public class VmMigrationStorageLocatorService implements PropertyProviderBean {
   private static final String PROPERTY_DATASTORE  = "datastore";
   private static final String PROPERTY_VMHOST     = "host";
   private static final String PROPERTY_VMCLUSTER  = "cluster";

   private final QueryService _queryService;
   private final QueryBindingService _queryBindingService;
   private final StorageLocatorItemsFactory _storageItemsFactory;

   /**
    * Creates a new instance.
    * 
    * @param queryServiceFactory
    *           query service to perform queries
    * @param queryBindingServiceFactory
    *           query binding service to fetch data
    * @param storageItemsFactory
    *           factory to be used for transformation of a plain java datatype
    */
   public VmMigrationStorageLocatorService(QueryServiceFactory queryServiceFactory,
         QueryBindingServiceFactory queryBindingServiceFactory,
         StorageLocatorItemsFactory storageItemsFactory) {
      _queryService = queryServiceFactory.getQueryService();
      _queryBindingService = queryBindingServiceFactory.getQueryBindingService();
      _storageItemsFactory = storageItemsFactory;
   }

   /**
    * Provides the data to be displayed in the storage locator.
    * 
    * @param spec specification with the source objects for which to retrieve the storage locator data
    * @return the data to be displayed in the storage locator
    */
   public StorageLocatorItemsData getStorageLocatorData(VmMigrationStorageLocatorSpec spec) {
      Validate.notNull(spec);
      Validate.notEmpty(spec.vms);

      Collection<StorageLocatorDatastoreRawData> rawData = getAvailableDatastores(spec);
      StorageLocatorItemsData result = _storageItemsFactory.fromDatastoreRawData(rawData, spec.resource);

      return result;
   }

   /**
    * Provides the raw storage data for the currently available user datastores.
    * 
    * @param spec specification with the source objects for which to retrieve the datastore data
    * @return the raw storage data for the currently available user datastores
    */
   public Collection<StorageLocatorDatastoreRawData> getAvailableDatastores(VmMigrationStorageLocatorSpec spec) {
      Validate.notNull(spec);
      Validate.notEmpty(spec.vms);

      // When a target resource is given, its own datastores are used as they are; otherwise the
      // datastores are derived from where the selected VMs currently run.
      List<Object> datastores = (spec.resource != null) ? getRelevantDatastoresForResource(spec.resource)
            : getRelevantDatastoresForVms(Arrays.asList(spec.vms));

      Collection<StorageLocatorDatastoreRawData> rawData = getDatastoreData(datastores);
      return filterAvailableDatastores(rawData);
   }

   /**
    * Retrieve the datastores as they are used on the cluster.
    */
   private List<Object> getRelevantDatastoresForResource(ManagedObjectReference resource) {
      ResultSet clusterDsResult = _queryService.select(PROPERTY_DATASTORE)
            .from(resource.getType())
            .where("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL, resource)
            .fetch();

      List<ResourceItem> resourceData = clusterDsResult.getItems();
      // A resource with no result row or no datastore property yields an empty list, so no
      // datastore data is fetched for it.
      if (resourceData.isEmpty() || resourceData.get(0).get(PROPERTY_DATASTORE) == null) {
         return Collections.emptyList();
      }

      // The datastore property is an array of references; only the first result row is read, since
      // the query matches a single model key.
      return Arrays.asList((Object[]) resourceData.get(0).get(PROPERTY_DATASTORE));
   }

   /**
    * Retrieve the datastores as they are used on the cluster or host of the virtual machine.
    */
   private List<Object> getRelevantDatastoresForVms(Collection<ManagedObjectReference> vm) {
      ResultSet vmResult = _queryService.select(PROPERTY_VMHOST, PROPERTY_VMCLUSTER)
            .from(VirtualMachine.class.getSimpleName())
            .where("@modelKey", PropertyPredicate.ComparisonOperator.IN, vm).fetch();

      // Insertion-ordered sets drop duplicates when several VMs share a host or cluster, so each
      // one appears once in the follow-up query.
      Collection<Object> vmHosts = new LinkedHashSet<>();
      Collection<Object> vmClusters = new LinkedHashSet<>();
      for (ResourceItem vmItem : vmResult.getItems()) {
         vmHosts.add(vmItem.get(PROPERTY_VMHOST));

         Object cluster = vmItem.get(PROPERTY_VMCLUSTER);
         if (cluster != null) {
            vmClusters.add(cluster);
         }
      }

      // Host datastores take precedence; cluster datastores are consulted only when the hosts
      // yield no common datastore.
      List<Object> datastores = Collections.emptyList();
      if (!vmHosts.isEmpty()) {
         datastores = getHostDatastores(vmHosts);
      }
      if (datastores.isEmpty() && !vmClusters.isEmpty()) {
         datastores = getClusterDatastores(vmClusters);
      }

      return datastores;
   }

   /**
    * Retrieve all the datastores which are accessible by the given hosts.
    *
    * @param hosts
    *           - the hosts to check the datastores
    * @return intersection of accessible datastores from the given hosts
    */
   private List<Object> getHostDatastores(Collection<Object> hosts) {
      ResultSet hostDsResult = _queryService.select(PROPERTY_DATASTORE)
            .from(HostSystem.class.getSimpleName())
            .where("@modelKey", PropertyPredicate.ComparisonOperator.IN, hosts).fetch();

      List<ResourceItem> datastoreItems = hostDsResult.getItems();

      if (CollectionUtils.isEmpty(datastoreItems)) {
         return Collections.emptyList();
      }

      List<Object> datastores = new ArrayList<>();

      // The first host seeds the result and each further host narrows it, so only datastores
      // reachable from every host remain. For example, hosts with {ds1, ds2} and {ds2, ds3} give
      // [ds2].
      ResourceItem firstHostProperties = datastoreItems.get(0);
      Object[] hostDatastores = (Object[]) firstHostProperties.get(PROPERTY_DATASTORE);
      // If the first host has no datastores, the intersection is necessarily empty, so the other
      // rows are not examined.
      if (ArrayUtils.isEmpty(hostDatastores)) {
         return Collections.emptyList();
      }

      datastores.addAll(Arrays.asList(hostDatastores));

      for (int i = 1; i < datastoreItems.size(); i++) {
         datastores.retainAll(Arrays.asList((Object[]) datastoreItems.get(i).get(PROPERTY_DATASTORE)));
         // An empty intersection cannot grow again, so the loop stops early.
         if (datastores.isEmpty()) {
            break;
         }
      }
      
      return datastores;
   }

   /**
    * Retrieve all the datastores which are accessible by the given clusters.
    *
    * @param clusters
    *           - the clusters to check the datastores
    * @return intersection of accessible datastores from the given clusters
    */
   private List<Object> getClusterDatastores(Collection<Object> clusters) {
      ResultSet dsResult = _queryService.select(PROPERTY_DATASTORE)
            .from(ClusterComputeResource.class.getSimpleName())
            .where("@modelKey", PropertyPredicate.ComparisonOperator.IN, clusters).fetch();

      List<ResourceItem> datastoreItems = dsResult.getItems();
      if (CollectionUtils.isEmpty(datastoreItems)) {
         return Collections.emptyList();
      }

      List<Object> datastores = new ArrayList<>();

      // This uses the same seed-and-narrow intersection as for hosts: only datastores present in
      // every cluster survive.
      ResourceItem firstItemProperties = datastoreItems.get(0);
      Object[] clusterDatastores = (Object[]) firstItemProperties.get(PROPERTY_DATASTORE);
      if (ArrayUtils.isEmpty(clusterDatastores)) {
         return Collections.emptyList();
      }

      datastores.addAll(Arrays.asList(clusterDatastores));

      for (int i = 1; i < datastoreItems.size(); i++) {
         datastores.retainAll(Arrays.asList((Object[]) datastoreItems.get(i).get(PROPERTY_DATASTORE)));
         if (datastores.isEmpty()) {
            break;
         }
      }

      return datastores;
   }
   
   /**
    * Fetches the raw storage data for the specified data stores.
    * 
    * @param dsRefs the data stores
    * @return raw data
    */
   private Collection<StorageLocatorDatastoreRawData> getDatastoreData(
         Collection<Object> dsRefs) {
      // One bound query fetches the raw data for all references at once.
      Collection<StorageLocatorDatastoreRawData> result = _queryBindingService.prepare(
            StorageLocatorDatastoreRawData.class).fetch(dsRefs);
      return result;
   }

   /**
    * Filter only accessible user data stores.
    */
   private static Collection<StorageLocatorDatastoreRawData> filterAvailableDatastores(
         Collection<StorageLocatorDatastoreRawData> datastores) {
      Collection<StorageLocatorDatastoreRawData> result = new ArrayList<>();

      for (StorageLocatorDatastoreRawData datastore : datastores) {
         // vSAN Direct datastores are always excluded, even when accessible and in normal mode.
         if (isAvailable(datastore) && !H5StorageUtil.isVsanDirectDatastore(datastore.summary)) {
            result.add(datastore);
         }
      }

      return result;
   }

   /**
    * Check whether a datastore is accessible and suitable (accessible, not in maintenance mode).
    * @param datastore the datastore to check
    * @return true if the datastore is to be used
    */
   private static boolean isAvailable(StorageLocatorDatastoreRawData datastore) {
      // A missing summary counts as unavailable. The maintenance mode is compared as a string
      // against the enum name, so only the normal state passes.
      return datastore.summary != null && datastore.summary.accessible
            && Datastore.Summary.MaintenanceModeState.normal.toString().equals(datastore.summary.maintenanceMode);
   }
}
