/*
 * Works out two host action flags for the client by reading inventory properties and privileges.
 * For a batch of hosts it decides whether the swapfile location may be edited. It fetches each
 * host's connection state and parent in one call, then fetches the swap placement setting of the
 * parent clusters in a second call, and combines both per host. For a datacenter it resolves the
 * host folder and checks that the user holds the add-host privilege there and that the add-host
 * task is not disabled.
 */
package com.vmware.vsphere.client.h5.host.actions;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.security.AuthorizationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostActionResolverPropertyProvider {

   /**
    * Property paths and type names used in the queries below; the privilege and task names are
    * matched against the host folder's data in canAddHost.
    */
   private static final String RUNTIME_CONNECTION_STATE_PROPERTY = "runtime.connectionState";
   private static final String PARENT = "parent";
   private static final String DATACENTER_HOST_FOLDER = "hostFolder";
   private static final String DATACENTER_TYPE = Datacenter.class.getSimpleName();
   private static final String PARENT_CONFIG_INFO_VM_SWAP_PLACEMENT = "configurationEx.vmSwapPlacement";
   private static final String ADD_STANDALONE_HOST_PRIVILEGE = "Host.Inventory.AddStandaloneHost";
   private static final String DISABLED_METHODS_PROP = "disabledOperations";
   private static final String ADD_STANDALONE_HOST_TASK = "AddStandaloneHost_Task";
   private static final String CLUSTER_TYPE = ClusterComputeResource.class.getSimpleName();

   /**
    * _queryExecutor serves the swapfile provider with batched PropertyValue arrays; _queryService
    * runs the select queries for the datacenter provider.
    */
   private final QueryExecutor _queryExecutor;
   private final QueryService _queryService;

   public HostActionResolverPropertyProvider(
         QueryExecutor queryExecutor,
         QueryServiceFactory queryServiceFactory) {
      _queryExecutor = queryExecutor;
      _queryService = queryServiceFactory.getQueryService();
   }

   /**
    * A host's swapfile can not be relocated to a datastore in the following
    * cases:
    * - If the swapfile of the host's parent cluster is stored in the vm
    * directory.
    * - If the host is disconnected.
    */
   @PropertyProvider("HostSystem/isHostSwapfileLocationEditAllow")
   public List<Boolean> getIsHostSwapfileLocationEditAllow(
         Collection<ManagedObjectReference> hostRefs) throws Exception {

      // Retrieve all host properties in a single call.
      PropertyValue[] propValues = _queryExecutor.getProperties(
            hostRefs.toArray(new ManagedObjectReference[hostRefs.size()]),
            new String[]{
                  RUNTIME_CONNECTION_STATE_PROPERTY,
                  PARENT
            });

      // Host properties are indexed as host to property name to value; cluster swap placement
      // values are indexed by cluster.
      Map<ManagedObjectReference, Map<String, PropertyValue>> propValuesByHost =
            new HashMap<ManagedObjectReference, Map<String,PropertyValue>>();
      Map<ManagedObjectReference, PropertyValue> vmSwapPlacementPropertyValueByCluster =
            new HashMap<ManagedObjectReference, PropertyValue>();

      // Every requested host gets an empty map first, so the later get(hostRef).get(...) lookups
      // return null rather than failing for a host that returned no values.
      for (ManagedObjectReference hostRef : hostRefs) {
         propValuesByHost.put(hostRef, new HashMap<String, PropertyValue>());
      }

      for (PropertyValue propValue : propValues) {
         // This assumes each returned value's resourceObject is one of the requested hosts,
         // because only those hosts have a map.
         propValuesByHost.get(propValue.resourceObject).put(
               propValue.propertyName, propValue);
      }

      List<ManagedObjectReference> parentClusterRefs = new ArrayList<ManagedObjectReference>();
      for (ManagedObjectReference hostRef : hostRefs) {
         PropertyValue parentPropValue = propValuesByHost.get(hostRef).get(PARENT);
         ManagedObjectReference parentRef = null;
         if(parentPropValue != null && parentPropValue.value != null){
            parentRef = (ManagedObjectReference) parentPropValue.value;
         }
         // Only parents of cluster type are collected. Two hosts in the same cluster add that
         // cluster twice, but the results are keyed by cluster below, so the repeats collapse.
         if(parentRef != null && parentRef.getType().equals(CLUSTER_TYPE)){
            parentClusterRefs.add((ManagedObjectReference) parentPropValue.value);
         }
      }

      // The second query is skipped when no host sits in a cluster, for example when all hosts are
      // standalone.
      if(!parentClusterRefs.isEmpty()){
         // Retrieve relevant properties for all host's parent clusters in a single call
         PropertyValue[] propValuesForClusters = _queryExecutor.getProperties(
               parentClusterRefs.toArray(new ManagedObjectReference[parentClusterRefs.size()]),
               new String[]{
                     PARENT_CONFIG_INFO_VM_SWAP_PLACEMENT
               });


         for(PropertyValue propValue : propValuesForClusters){
            vmSwapPlacementPropertyValueByCluster.put((ManagedObjectReference) propValue.resourceObject,
                  propValue);
         }
      }

      List<Boolean> result = new ArrayList<Boolean>();
      // Gives one Boolean per host, in the iteration order of hostRefs. A host that is not
      // connected gives false. A host with no parent reference gives false. A host whose parent is
      // not a cluster gives true. A host in a cluster gives false if the cluster's placement is
      // missing, and otherwise true unless the placement is vmDirectory.
      for (ManagedObjectReference hostRef : hostRefs) {
         PropertyValue connStatePropValue = propValuesByHost
               .get(hostRef).get(RUNTIME_CONNECTION_STATE_PROPERTY);
         if (connStatePropValue == null
               || !isHostConnected(connStatePropValue.value)) {
            result.add(false);
            continue;
         }

         PropertyValue parentPropValue = propValuesByHost.get(hostRef).get(PARENT);
         if(parentPropValue == null || !(parentPropValue.value instanceof ManagedObjectReference)){
            result.add(false);
            continue;
         }

         ManagedObjectReference parentObject = (ManagedObjectReference) parentPropValue.value;
         // A parent that is not a cluster has no cluster swap setting to restrict the host, so
         // editing is allowed.
         if(!parentObject.getType().equals(CLUSTER_TYPE)){
            result.add(true);
            continue;
         }

         PropertyValue parentClusterSwapPlacementPropValue =
               vmSwapPlacementPropertyValueByCluster.get(parentObject);

         // If the cluster's swap placement was not returned, editing is refused.
         if(parentClusterSwapPlacementPropValue == null){
            result.add(false);
            continue;
         }

         // Compares the placement value with the name of vmDirectory. A value equal to that name
         // gives false, and any other value gives true.
         result.add(!ConfigInfo.SwapPlacementType.vmDirectory.name().equals(
               parentClusterSwapPlacementPropValue.value));
      }

      return result;
   }

   /**
    * This property provider verifies that the current user is allowed to perform
    * AddStandaloneHost operation by reading the "disabledOperations" field of the
    * host folder of the selected datacenter. It also checks if the current user
    * has the AddStandaloneHost privilege on that folder.
    */
   @PropertyProvider("Datacenter/isAddHostToDatacenterAvailable")
   public boolean getIsAddHostToDatacenterAvailable(
         ManagedObjectReference managedObjectReference) {
      // Looks up the datacenter whose model key equals the given reference and reads only its host
      // folder.
      ResultSet resultSet = _queryService.select(
            DATACENTER_HOST_FOLDER).from(DATACENTER_TYPE).where("@modelKey",
            PropertyPredicate.ComparisonOperator.EQUAL, managedObjectReference).fetch();

      // An unknown datacenter makes the action unavailable.
      if (resultSet.getItems().isEmpty()) {
         return false;
      }
      ResourceItem resourceItem = resultSet.getItems().get(0);
      // The parameter now holds the host folder reference. The privilege and disabled-operation
      // checks run against that folder, not against the datacenter.
      managedObjectReference = resourceItem.get(DATACENTER_HOST_FOLDER);

      // Verify that the current user has the AddStandaloneHost privilege and
      // that that operation is allowed.
      return canAddHost(managedObjectReference);
   }

   /**
    * Reads the folder's granted privileges and disabled operations in one query. It returns false
    * when the folder is not found.
    */
   private boolean canAddHost(ManagedObjectReference target) {
      ResultSet resultSet = _queryService.select(
            "grantedPrivileges", DISABLED_METHODS_PROP).from(
            Folder.class.getSimpleName()).where("@modelKey",
            PropertyPredicate.ComparisonOperator.EQUAL, target).fetch();

      if (resultSet.getItems().size() == 0) {
         return false;
      }

      ResourceItem resourceItems = resultSet.getItems().get(0);
      String[] grantedPriv = resourceItems.get("grantedPrivileges");
      String[] disabledMethods = resourceItems.get(DISABLED_METHODS_PROP);

      // Both checks must pass: the user must hold AddStandaloneHost on the folder, and
      // AddStandaloneHost_Task must not be among its disabled operations.
      return AuthorizationUtil.isPrivilegeGranted(
               new String[] {ADD_STANDALONE_HOST_PRIVILEGE}, grantedPriv)
            && AuthorizationUtil.isOperationAllowed(
               new String[] {ADD_STANDALONE_HOST_TASK}, disabledMethods);
   }

   /**
    * Only the connected enum value counts. Null, any other connection state and values of another
    * type all give false.
    */
   private Boolean isHostConnected(Object hostConnectionState) {
      Boolean isConnected = false;
      if (hostConnectionState instanceof HostSystem.ConnectionState) {
         HostSystem.ConnectionState connectionState = (HostSystem.ConnectionState) hostConnectionState;
         isConnected = connectionState == HostSystem.ConnectionState.connected;
      }
      return isConnected;
   }

}
