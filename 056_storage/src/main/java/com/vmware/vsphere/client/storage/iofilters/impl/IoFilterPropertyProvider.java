/*
 * Supplies IO Filter data for a host or cluster to the data query layer. getIoFilterData wraps
 * each filter info of the given object together with that object's reference. getHostsFilterData
 * builds one HostFilterData per cluster host in a fixed order: it first collects the hosts, then
 * fills in issues reported by the IO filter manager, then groups the cluster's VMs by host, and
 * finally narrows each host's VMs to those whose disks use the filter. The host map from
 * getClusterHosts is the shared state those later steps fill, so any data for hosts missing from
 * it is dropped.
 */
package com.vmware.vsphere.client.storage.iofilters.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.IoFilterManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.device.VirtualDiskId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SystemError;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.storage.iofilters.data.HostFilterData;
import com.vmware.vsphere.client.storage.iofilters.data.IoFilterData;
import com.vmware.vsphere.client.storage.iofilters.data.VmData;
import com.vmware.vsphere.client.storage.iofilters.spec.QueryComputeResourceFilterDataSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements getIoFilterData to query for all {@link IoFilterData}
 * objects associated with an object of
 * {@link type} <code>HostSystem</code> or
 * <code>ClusterComputeResource</code> Type.
 */
public class IoFilterPropertyProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory.getLog(IoFilterPropertyProvider.class);

   private static final String NAME_PROPERTY = "name";
   /**
    * The VM's own host property, read per VM in getAllClusterVms to group VMs by host; it has the
    * same text as CLUSTER_HOST_PROP but a different role.
    */
   private static final String HOST_PROPERTY = "host";
   /**
    * Relation from a VM to its cluster, used to select every VM of the given cluster.
    */
   private static final String VM_CLUSTER_RELATION = "cluster";
   /**
    * Relation from a cluster to its hosts, followed in getClusterHosts.
    */
   private static final String CLUSTER_HOST_PROP = "host";
   /**
    * Property path read straight from a host to get its HostIoFilterInfo array; the cluster path
    * asks the manager instead.
    */
   private static final String IOFILTER_CONFIG_PROP = "config.ioFilterInfo";

   private final QueryExecutor _queryExecutor;

   private final QuerySpecBuilder _querySpecBuilder;

   public IoFilterPropertyProvider(
         QueryExecutor queryExecutor,
         QuerySpecBuilder querySpecBuilder) {
      _queryExecutor = queryExecutor;
      _querySpecBuilder = querySpecBuilder;
   }

   /**
    * Retrieves an Array of {@link IoFilterData} Objects
    * @param moRef
    *           The reference to the Host or Cluster whose IO Filters are
    *           queried.
    * @return Array of {@link IoFilterData} Objects
    */
   @type("HostSystem,ClusterComputeResource")
   public IoFilterData[] getIoFilterData(ManagedObjectReference moRef) throws Exception {
      Object[] filterInfos;
      // The reference type is matched against the binding class simple name, e.g.
      // "ClusterComputeResource" or "HostSystem".
      if (ClusterComputeResource.class.getSimpleName().equals(moRef.getType())) {
         IoFilterManager manager = getIoFilterManager(moRef);
         // Without an IO filter manager the cluster is reported as having no filters rather than
         // raising a fault.
         if (manager == null) {
            return new IoFilterData[0];
         }
         IoFilterManager.ClusterIoFilterInfo[] clusterFilters = manager.queryIoFilterInfo(moRef);
         filterInfos = clusterFilters;
      } else if (HostSystem.class.getSimpleName().equals(moRef.getType())) {
         // getProperty returns an untyped value, so it is cast to the host info array; a host
         // whose property is unset yields null.
         IoFilterManager.HostIoFilterInfo[] hostFilters = (IoFilterManager.HostIoFilterInfo[])
               _queryExecutor.getProperty(moRef, IOFILTER_CONFIG_PROP);
         filterInfos = hostFilters;
      } else {
         _logger.error("Unsupported Reference type for quering the IO Filters");
         // Any other reference type is logged and rejected with an invalid entity fault.
         throw MixedUtil.getInvalidEntityFault();
      }
      
      List<IoFilterData> filtersInfo = new ArrayList<IoFilterData>();

      // A null info array, such as an unset host property, produces an empty result.
      if (filterInfos != null) {
         for (Object ioFilterInfo : filterInfos) {
            IoFilterData filterData = new IoFilterData();
            filterData.computeResource = moRef;
            // Both cluster and host info types are stored through their common IoFilterInfo type.
            filterData.filterInfo = (IoFilterManager.IoFilterInfo) ioFilterInfo;
            filtersInfo.add(filterData);
         }
      }
      return filtersInfo.toArray(new IoFilterData[filtersInfo.size()]);
   }

   /**
    * Retrieves an Array of {@link HostFilterData} Objects that contains
    * information about installation issues related to a specific IO Filter, and
    * returns it for all hosts in the cluster
    *
    * @param clusterRef
    *           The reference to the ComputeResource
    * @param querySpec Specification for IoFilter ID
    * @return Array of {@link HostFilterData} Objects
    */
   @type("ClusterComputeResource")
   public HostFilterData[] getHostsFilterData(ManagedObjectReference clusterRef,
         QueryComputeResourceFilterDataSpec querySpec) throws Exception {

      // Hosts are gathered before the manager check, but a missing manager still returns an empty
      // array.
      Map<ManagedObjectReference, HostFilterData> hosts = getClusterHosts(clusterRef);

      IoFilterManager manager = getIoFilterManager(clusterRef);
      if (manager == null) {
         return new HostFilterData[0];
      }
      // Init host issue array
      IoFilterManager.QueryIssueResult hostIssuesResult = manager.queryIssue(querySpec.filterId, clusterRef);
      // Issues are assigned only to hosts already in the map; hosts without an issue entry keep
      // issues as null.
      if (hostIssuesResult != null && hostIssuesResult.hostIssue != null) {
         for (IoFilterManager.QueryIssueResult.HostIssue hostIssue : hostIssuesResult.hostIssue) {
            if (hosts.containsKey(hostIssue.host)) {
               hosts.get(hostIssue.host).issues = hostIssue.issue;
            }
         }
      }

      // Init host vms array
      Map<ManagedObjectReference, List<VmData>> hostVmsMap = getAllClusterVms(clusterRef);
      // Hosts with no VMs in the query result keep hostVms as null.
      for (ManagedObjectReference host : hostVmsMap.keySet()) {
         List<VmData> vms = hostVmsMap.get(host);
         if (hosts.containsKey(host)) {
            hosts.get(host).hostVms = vms.toArray(new VmData[vms.size()]);
         }
      }

      // Init host ioFilterVms array
      Map<ManagedObjectReference, VmData[]> hostFilterVmsMap =
            getIoFilterVms(manager, querySpec.filterId, clusterRef, hostVmsMap);
      for (ManagedObjectReference host : hosts.keySet()) {
         // get returns null for hosts that have no VM using the filter, so ioFilterVms is null
         // rather than an empty array.
         hosts.get(host).ioFilterVms = hostFilterVmsMap.get(host);
      }

      // Host order follows HashMap iteration and is unspecified.
      return hosts.values().toArray(new HostFilterData[hosts.values().size()]);
   }

   /**
    * Get cluster's vms per host
    * 
    * @param clusterRef cluster reference
    * @throws Exception
    */
   private Map<ManagedObjectReference, List<VmData>> getAllClusterVms(ManagedObjectReference clusterRef)
         throws Exception {

      // Create constraint to query all vms from the cluster
      Constraint identityConstraint =
            _querySpecBuilder.createObjectIdentityConstraint(clusterRef);
      // Selects VirtualMachine objects whose cluster relation points at the identity-constrained
      // cluster.
      Constraint constraint =
            _querySpecBuilder.createRelationalConstraint(VM_CLUSTER_RELATION, identityConstraint, false,
                     VirtualMachine.class.getSimpleName());

      // Only the name and host properties are requested; they are all the grouping below needs.
      QuerySpec query = _querySpecBuilder.buildQuerySpec(constraint, new String[] { NAME_PROPERTY, HOST_PROPERTY });
      ResultSet query_result = _queryExecutor.getData(query);

      Map<ManagedObjectReference, List<VmData>> hostVmsMap = new HashMap<ManagedObjectReference, List<VmData>>();

      // A null or empty item array returns an empty map, which getHostsFilterData then treats as
      // no VMs on any host.
      if (ArrayUtils.isEmpty(query_result.items)) {
         return hostVmsMap;
      }

      for (ResultItem resultItem : query_result.items) {
         String vmName = null;
         ManagedObjectReference hostRef = null;
         // Properties are matched by name because their order in the result item is not relied on.
         for (PropertyValue prop : resultItem.properties) {
            if (prop.propertyName.equals(NAME_PROPERTY)) {
               vmName = (String) prop.value;
            }
            if (prop.propertyName.equals(HOST_PROPERTY)) {
               hostRef = (ManagedObjectReference) prop.value;
            }
         }
         // A VM missing either its name or its host is left out, since it cannot be labelled or
         // grouped.
         if (vmName == null || hostRef == null) {
            continue;
         }

         // Each host's list is created the first time one of its VMs is seen.
         if (!hostVmsMap.containsKey(hostRef)) {
            hostVmsMap.put(hostRef, new LinkedList<VmData>());
         }
         VmData vmData = new VmData();
         // The VM reference comes from the result item's resource object, not from a property.
         vmData.vmReference = (ManagedObjectReference) resultItem.resourceObject;
         vmData.vmName = vmName;
         hostVmsMap.get(hostRef).add(vmData);
      }

      return hostVmsMap;
   }

   /**
    * Get cluster's vms using the input IoFilter
    * 
    * @param manager IoFilter manager
    * @param filterId id of an IoFilter
    * @param clusterRef cluster reference
    * @param allHostVmsMap cluster vms per host
    * @throws Exception
    */
   private Map<ManagedObjectReference, VmData[]> getIoFilterVms(IoFilterManager manager, String filterId,
         ManagedObjectReference clusterRef, Map<ManagedObjectReference, List<VmData>> allHostVmsMap) throws Exception {

      VirtualDiskId[] virtualDisks = null;
      try {
         // A SystemError is logged and treated as no disks, so no host gets filter VMs; any other
         // exception propagates to the caller.
         virtualDisks = manager.queryDisksUsingFilter(filterId, clusterRef);
      } catch (SystemError e) {
         _logger.warn("Exception occur during retriving IO Filter disks: ", e);
      }

      Set<ManagedObjectReference> vmsUsingIoFilter = new HashSet<ManagedObjectReference>();
      if (virtualDisks != null) {
         for (VirtualDiskId virtualDiskId : virtualDisks) {
            // Disks are reduced to their owning VMs; the set keeps a VM with two filtered disks
            // only once.
            vmsUsingIoFilter.add(virtualDiskId.vm);
         }
      }

      Map<ManagedObjectReference, VmData[]> filterHostVmsMap = new HashMap<ManagedObjectReference, VmData[]>();

      // Example: host A has vm1 and vm2 and only vm2 uses the filter, so A maps to [vm2]; host B
      // has no such VM and gets no entry at all.
      for (ManagedObjectReference host : allHostVmsMap.keySet()) {
         List<VmData> filterVms = new LinkedList<VmData>();
         for (VmData vmData : allHostVmsMap.get(host)) {
            if (!vmsUsingIoFilter.contains(vmData.vmReference)) {
               continue;
            }
            filterVms.add(vmData);
         }
         // Update only hosts with IoFilter using vms
         if (!filterVms.isEmpty()) {
            filterHostVmsMap.put(host, filterVms.toArray(new VmData[filterVms.size()]));
         }
      }

      return filterHostVmsMap;
   }

   /**
    * Get all hosts from a cluster
    * 
    * @param clusterRef cluster reference
    * @throws Exception
    */
   private Map<ManagedObjectReference, HostFilterData> getClusterHosts(ManagedObjectReference clusterRef)
         throws Exception {

      // Follows the cluster-to-host relation and returns one value per host holding its name.
      PropertyValue[] props =
            _queryExecutor.getPropertiesForRelatedObjects(clusterRef, CLUSTER_HOST_PROP, HostSystem.class.getSimpleName(),
                     new String[] { NAME_PROPERTY });
      Map<ManagedObjectReference, HostFilterData> result = new HashMap<ManagedObjectReference, HostFilterData>();
      if (!ArrayUtils.isEmpty(props)) {
         for (PropertyValue pv : props) {
            HostFilterData hostData = new HostFilterData();
            // Each value carries the host reference as its resource object and the host name as
            // its value.
            hostData.hostReference = (ManagedObjectReference) pv.resourceObject;
            hostData.hostName = (String) pv.value;

            // Keyed by reference so the host references from issues and from VM host properties
            // find the same entry through equals.
            result.put(hostData.hostReference, hostData);
         }
      }

      return result;
   }

   /**
    * Gets an IO Filter Manager
    * @param moRef Cluster ManagedObjectReference
    * @return IO Filter manager
    */
   private IoFilterManager getIoFilterManager(ManagedObjectReference moRef) throws Exception {
      // The reference's server GUID selects the vCenter service that owns the object.
      String serviceGuid = moRef.getServerGuid();
      VcService vcService = VimSessionUtil.getService(serviceGuid);
      ServiceInstance content = vcService.getServiceInstance();
      ManagedObjectReference managerRef = content.getContent().getIoFilterManager();
      // A service content without an IO filter manager reference gives null, which both callers
      // turn into an empty array.
      if (managerRef == null) {
         return null;
      }
      IoFilterManager manager = (IoFilterManager) ManagedObjectUtil.getManagedObject(managerRef);
      return manager;
   }
}
