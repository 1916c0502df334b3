package com.vmware.vsphere.client.dsclusterui.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vsphere.client.dsclusterui.model.DsHostsConnectionStatusSpec;
import com.vmware.vsphere.client.dsclusterui.util.DsClusterUtil;
import com.vmware.vsphere.client.dsclusterui.util.LocalizationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Supplies two computed Datastore properties that report, with text and icon, how each datastore
 * connects to the hosts chosen in the wizard, directly or through their clusters.
 */
public class DsClusterPropertyProviderAdapter implements PropertyProviderAdapter {
   public final static String PROPERTY_HOST_CONNECTION_STATUS = "hostConnectionStatus";
   public final static String PROPERTY_HOST_CONNECTION_ICON = "hostConnectionIcon";
   public final static String PROPERTY_HOST = "host";
   public final static String PROPERTY_HOST_KEY = "hostKey";

   public final static String ICON_CONNECTED = "vx-icon-compliant";

   final static String ICON_CONNECTION_MISSING = "vx-icon-warn";

   private final QueryService _queryService;

   public DsClusterPropertyProviderAdapter(DataServiceExtensionRegistry registry,
                                           QueryServiceFactory queryServiceFactory) {
      // Registers this adapter for the Datastore properties named in getProvidedTypeInfos.
      registry.registerDataAdapter(this,
                                   getProvidedTypeInfos());
      _queryService = queryServiceFactory.getQueryService();
   }

   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo dsTypeInfo = new TypeInfo();
      dsTypeInfo.type = Datastore.class.getSimpleName();
      dsTypeInfo.properties = new String[] {PROPERTY_HOST_CONNECTION_STATUS, PROPERTY_HOST_CONNECTION_ICON};
      return new TypeInfo[] {dsTypeInfo};
   }

   /**
    * Computes and returns the datastore properties for each given datastore
    * related to the connectivity of a selected set of hosts and clusters
    * to the datastores.
    *
    * @param propertyRequest    Property requested for a list of resource objects.
    *
    * @return List of resource items. */
   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      ResultSet result = new ResultSet();
      // With no requested properties, an empty result set with no items is returned.
      if (propertyRequest.properties.length == 0) {
         return result;
      }

      /* Get all selected hosts and clusters from the first provided parameter */
      List<ManagedObjectReference> hostsAndClusters =
            getParameterSpecHostsAndClusters(propertyRequest.properties[0].parameters);

      // Without a hostConnectionStatus parameter there is no selection, and no items are returned.
      if (hostsAndClusters == null) {
         return result;
      }

      /* Separate the hosts from the clusters */
      List<ManagedObjectReference> hosts = filterObjectsByType(HostSystem.class.getSimpleName(),
                                                               hostsAndClusters);
      // Objects of any type other than HostSystem or ClusterComputeResource are ignored.
      List<ManagedObjectReference> clusters = filterObjectsByType(ClusterComputeResource.class.getSimpleName(),
                                                                  hostsAndClusters);

      /* Get all hosts from the selected clusters */
      if (!clusters.isEmpty()) {
         // Cluster hosts are appended to the directly chosen hosts; any duplicates collapse when
         // the list becomes a set.
         hosts.addAll(getClusterHosts(clusters));
      }

      result.items = getResultItems(propertyRequest.objects, hosts);
      return result;
   }

   /**
    * Fetches the cluster hosts for a list of clusters.
    *
    * @param clusters   List of clusters
    *
    * @return All cluster hosts for the given clusters.
    */
   private List<ManagedObjectReference> getClusterHosts(List<ManagedObjectReference> clusters) {
      List<ManagedObjectReference> hosts = new ArrayList<>();

      /* Fetch the host information */
      com.vmware.cis.data.api.ResultSet resultSet =
            _queryService.select(PROPERTY_HOST)
                  .from(ClusterComputeResource.class.getSimpleName())
                  .where(buildIdentityFilter(clusters))
                  .fetch();

      /* Iterate all selected clusters */
      for (ResourceItem resultItem : resultSet.getItems()) {
         ManagedObjectReference[] clusterHosts = (ManagedObjectReference[]) resultItem.get(PROPERTY_HOST);
         // A cluster that reports no hosts contributes nothing.
         if (clusterHosts != null) {
            hosts.addAll(Arrays.asList(clusterHosts));
         }
      }
      return hosts;
   }

   /**
    * Fetches the datastore hosts and creates result items.
    * For each datastore it determines whether the datastore is
    * connected to all selected hosts or not.
    *
    * @param datastores  The selected datastores
    * @param hosts       All hosts and clusters of hosts (all cluster hosts will be flatten) that are currently selected
    *
    * @return ResultItems with information for the connectivity state of
    *         hosts to the selected datastores.
    */
   private ResultItem[] getResultItems(Object[] datastores,
                                       List<ManagedObjectReference> hosts) {
      List<ResultItem> resultItems = new ArrayList<>();
      // A set, so a host chosen directly and also through its cluster counts once.
      Set<ManagedObjectReference> selectedHostsSet = new HashSet<>(hosts);

      /* Fetch the host information */
      com.vmware.cis.data.api.ResultSet resultSet =
            _queryService.select(PROPERTY_HOST_KEY)
                  .from(Datastore.class.getSimpleName())
                  .where(buildIdentityFilter(Arrays.asList(datastores)))
                  .fetch();

      /* Iterate all selected datastores */
      for (ResourceItem resourceItem : resultSet.getItems()) {
         /* Create result item for the datastore */
         ResultItem resultItem = createResultItem(resourceItem, selectedHostsSet);
         resultItems.add(resultItem);
      }
      return resultItems.toArray(new ResultItem[0]);
   }

   /**
    * Create the result item for a given resourceItem.
    *  Result item reflects the connectivity state of the given datastore to
    *  the datastore hosts and clusters selected.
    *
    * @param resourceItem           Represents the datastore
    * @param selectedHostsSet       The selected hosts and clusters of hosts
    *
    * @return Result item representing the connectivity state between the datstore and the selected hosts
    */
   private static ResultItem createResultItem(ResourceItem resourceItem,
                                              Set<ManagedObjectReference> selectedHostsSet) {

      // The hosts on which this datastore is mounted.
      ManagedObjectReference[] datastoreHosts = (ManagedObjectReference[]) resourceItem.get(PROPERTY_HOST_KEY);

      ResultItem resultItem = new ResultItem();
      resultItem.resourceObject = resourceItem.getKey();

      PropertyValue propName = new PropertyValue();
      propName.propertyName = PROPERTY_HOST_CONNECTION_STATUS;
      propName.resourceObject = resourceItem.getKey();

      PropertyValue propIcon = new PropertyValue();
      propIcon.propertyName = PROPERTY_HOST_CONNECTION_ICON;
      propIcon.resourceObject = resourceItem.getKey();

      // Status text and icon are set in the same branch, so they always agree.
      if (DsClusterUtil.arrayContainsSet(datastoreHosts, selectedHostsSet)) {
         propName.value = LocalizationUtil.getLocalizedString("createDsClusterWizard.selectDatastoresPage.allHostsConneted");
         propIcon.value = ICON_CONNECTED;
      } else {
         propName.value = LocalizationUtil.getLocalizedString("createDsClusterWizard.selectDatastoresPage.hostConnectionsMissing");
         propIcon.value = ICON_CONNECTION_MISSING;
      }

      resultItem.properties = new PropertyValue[] {
            propIcon,
            propName
      };
      return resultItem;
   }

   /*
    * Gets all selected hosts and clusters from the property request parameters.
    */
   private static List<ManagedObjectReference> getParameterSpecHostsAndClusters(ParameterSpec[] parameterSpecs) {
      for (ParameterSpec parameterSpec : parameterSpecs) {
         // Only the parameter bound to hostConnectionStatus carries the selection, and its value
         // must be a DsHostsConnectionStatusSpec or the cast fails.
         if (parameterSpec.propertyName.equals(PROPERTY_HOST_CONNECTION_STATUS)) {
            DsHostsConnectionStatusSpec spec =
                  (DsHostsConnectionStatusSpec) parameterSpec.parameter;
            return spec.hostsAndClusters;
         }
      }
      // Null tells getProperties that no selection was given.
      return null;
   }

   /*
    * Builds identity filter for the given objects.
    */
   private static PropertyPredicate buildIdentityFilter(Collection<?> objects) {
      return new PropertyPredicate("@modelKey",
                                   PropertyPredicate.ComparisonOperator.IN,
                                   objects);
   }

   /*
    * Filters all objects of the given type.
    */
   private static List<ManagedObjectReference> filterObjectsByType(String resourceType,
                                                                   Collection<ManagedObjectReference> objects) {
      List<ManagedObjectReference> filteredObjects = new ArrayList<>();
      for (ManagedObjectReference object : objects) {
         // Matches the managed object type name, for example "HostSystem" or
         // "ClusterComputeResource".
         if (object.getType().equals(resourceType)) {
            filteredObjects.add(object);
         }
      }
      return filteredObjects;
   }
}
