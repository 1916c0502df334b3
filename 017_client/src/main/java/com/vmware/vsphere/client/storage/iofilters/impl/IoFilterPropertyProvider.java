/*
 * Answers UI property queries about I/O filters on hosts and clusters, reading inventory through
 * the query executor and filter, issue and disk data through the server's IoFilterManager.
 * getIoFilterData lists the filters of one host or cluster. getHostsFilterData builds one
 * HostFilterData per cluster host, then fills in its issues, its VMs and the VMs whose disks use
 * the given filter, joining the separate results by host reference. The manager is looked up on
 * each call, and when the server exposes none the manager-based queries return empty arrays.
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
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The class provides property data for the I/O Filters in the UI.
 */
public class IoFilterPropertyProvider implements PropertyProviderBean {

   private static final Log _logger =
         LogFactory.getLog(IoFilterPropertyProvider.class);

   private static final String NAME_PROPERTY = "name";

   private static final String HOST_PROPERTY = "host";

   /**
    * Relation used with the cluster identity constraint to select the cluster's virtual machines.
    */
   private static final String VM_CLUSTER_RELATION = "cluster";

   private static final String CLUSTER_HOST_PROP = "host";

   /**
    * Host property read directly for host filter info, while clusters are queried through the
    * IoFilterManager instead.
    */
   private static final String IOFILTER_CONFIG_PROP =
         "config.ioFilterInfo";

   private final QueryExecutor _queryExecutor;

   private final QuerySpecBuilder _querySpecBuilder;

   public IoFilterPropertyProvider(
         QueryExecutor queryExecutor,
         QuerySpecBuilder querySpecBuilder) {
      _queryExecutor = queryExecutor;
      _querySpecBuilder = querySpecBuilder;
   }

   @type("HostSystem,ClusterComputeResource")
   public boolean getAreIoFiltersSupportedByVc(ManagedObjectReference moRef) {
      // Support is decided by the version of the VC managing the object.
      return VcServiceUtil.is2014VcOrLater(moRef.getServerGuid());
   }

   /**
    * Builds one IoFilterData per filter reported for the host or cluster, each tagged with moRef;
    * any other object type is logged and raises an invalid-entity fault.
    */
   @type("HostSystem,ClusterComputeResource")
   public IoFilterData[] getIoFilterData(ManagedObjectReference moRef)
         throws Exception {
      // Typed as Object[] so either the cluster or the host info array can flow into the shared
      // conversion loop below.
      Object[] infos = null;
      if (ClusterComputeResource.class.getSimpleName().equals(moRef.getType())) {
         IoFilterManager manager = getIoFilterManager(moRef);
         // Without a manager on this server no cluster filters can be queried, so the result is
         // empty rather than an error.
         if (manager == null) {
            return new IoFilterData[0];
         }
         IoFilterManager.ClusterIoFilterInfo[] clusterFilters =
               manager.queryIoFilterInfo(moRef);
         infos = clusterFilters;
      } else if (HostSystem.class.getSimpleName().equals(moRef.getType())) {
         IoFilterManager.HostIoFilterInfo[] hostFilters =
               (IoFilterManager.HostIoFilterInfo[]) _queryExecutor.getProperty(moRef,
                     IOFILTER_CONFIG_PROP);
         infos = hostFilters;
      } else {
         _logger.error("Unsupported Reference type for quering the IO Filters");
         throw MixedUtil.getInvalidEntityFault();
      }

      List<IoFilterData> filtersInfo = new ArrayList<IoFilterData>();
      // A null host property or a null manager result yields an empty array.
      if (infos != null) {
         for (Object info : infos) {
            IoFilterManager.IoFilterInfo ioFilterInfo = (IoFilterManager.IoFilterInfo) info;
            IoFilterData filterData = new IoFilterData();
            filterData.computeResource = moRef;
            filterData.filterInfo = ioFilterInfo;
            filtersInfo.add(filterData);
         }
      }

      return filtersInfo.toArray(new IoFilterData[filtersInfo.size()]);
   }

   /**
    * Steps run in a fixed order: the host map from getClusterHosts decides which hosts appear, and
    * later steps only fill fields of entries already in it, so issues or VMs reported for other
    * hosts are dropped.
    */
   @type("ClusterComputeResource")
   public HostFilterData[] getHostsFilterData(
         ManagedObjectReference clusterRef, QueryComputeResourceFilterDataSpec querySpec)
         throws Exception {

      Map<ManagedObjectReference, HostFilterData> hosts = getClusterHosts(clusterRef);

      // The manager is needed for the issue and disk queries; without one the method returns no
      // hosts at all, even though the host list was already fetched.
      IoFilterManager manager = getIoFilterManager(clusterRef);
      if (manager == null) {
         return new HostFilterData[0];
      }
      IoFilterManager.QueryIssueResult hostIssuesResult =
            manager.queryIssue(querySpec.filterId, clusterRef);
      if (hostIssuesResult != null && hostIssuesResult.hostIssue != null) {
         for (IoFilterManager.QueryIssueResult.HostIssue hostIssue : hostIssuesResult.hostIssue) {
            if (hosts.containsKey(hostIssue.host)) {
               // A host with no entry in the issue result keeps issues null.
               hosts.get(hostIssue.host).issues = hostIssue.issue;
            }
         }
      }

      Map<ManagedObjectReference, List<VmData>> hostVmsMap =
            getAllClusterVms(clusterRef);
      for (ManagedObjectReference host : hostVmsMap.keySet()) {
         List<VmData> vms = hostVmsMap.get(host);
         if (hosts.containsKey(host)) {
            // Hosts with no VMs found keep hostVms null, not an empty array.
            hosts.get(host).hostVms = vms.toArray(new VmData[vms.size()]);
         }
      }

      // The full per-host VM lists are passed on so filter use is matched against the same VmData
      // objects.
      Map<ManagedObjectReference, VmData[]> hostFilterVmsMap =
            getIoFilterVms(manager, querySpec.filterId, clusterRef, hostVmsMap);
      for (ManagedObjectReference host : hosts.keySet()) {
         // For example, if only host H1 has a VM using the filter, H1 gets that VM and every other
         // host gets null from the map lookup.
         hosts.get(host).ioFilterVms = hostFilterVmsMap.get(host);
      }

      // Order follows the HashMap and is not stable between calls.
      return hosts.values().toArray(new HostFilterData[hosts.values().size()]);
   }

   /**
    * Queries every VM related to the cluster with its name and host, then groups the VMs into
    * lists keyed by host reference; hosts without VMs do not become keys.
    */
   private Map<ManagedObjectReference, List<VmData>> getAllClusterVms(
         ManagedObjectReference clusterRef) throws Exception {
      Constraint identityConstraint =
            _querySpecBuilder.createObjectIdentityConstraint(clusterRef);
      Constraint constraint =
            _querySpecBuilder.createRelationalConstraint(
                  VM_CLUSTER_RELATION, identityConstraint, false,
                  VirtualMachine.class.getSimpleName());

      QuerySpec query =
            _querySpecBuilder
                  .buildQuerySpec(constraint, new String[] {
                        NAME_PROPERTY, HOST_PROPERTY
                  });

      ResultSet resultSpec = _queryExecutor.getData(query);

      Map<ManagedObjectReference, List<VmData>> hostVmsMap =
            new HashMap<ManagedObjectReference, List<VmData>>();

      // A missing or empty item array gives an empty map.
      if (ArrayUtil.isNullOrEmpty(resultSpec.items)) {
         return hostVmsMap;
      }

      for (ResultItem resultItem : resultSpec.items) {
         String vmName = null;
         ManagedObjectReference hostRef = null;
         for (PropertyValue prop : resultItem.properties) {
            if (prop.propertyName.equals(NAME_PROPERTY)) {
               vmName = (String) prop.value;
            }
            if (prop.propertyName.equals(HOST_PROPERTY)) {
               hostRef = (ManagedObjectReference) prop.value;
            }
         }
         // A VM lacking either property cannot be placed under a host, so it is skipped.
         if (vmName == null || hostRef == null) {
            continue;
         }

         // Lists are created on first use, so only hosts that actually run VMs become keys.
         if (!hostVmsMap.containsKey(hostRef)) {
            hostVmsMap.put(hostRef, new LinkedList<VmData>());
         }

         VmData vmData = new VmData();
         // The item's resource object is the VM reference that getIoFilterVms later matches
         // against disk owners.
         vmData.vmReference = (ManagedObjectReference) resultItem.resourceObject;
         vmData.vmName = vmName;
         hostVmsMap.get(hostRef).add(vmData);
      }
      return hostVmsMap;
   }

   /**
    * Keeps, per host, only the VMs owning at least one disk that uses the filter. A SystemError
    * from the disk query is logged and treated as no disks, so every host then gets no entry.
    */
   private Map<ManagedObjectReference, VmData[]> getIoFilterVms(
         IoFilterManager manager, String filterId,
         ManagedObjectReference clusterRef,
         Map<ManagedObjectReference, List<VmData>> allHostVmsMap) throws Exception {
      VirtualDiskId[] virtualDisks = null;
      try {
         virtualDisks = manager.queryDisksUsingFilter(filterId, clusterRef);
      } catch (SystemError e) {
         _logger.warn("Exception occur during retriving IO Filter disks: ", e);
      }

      // The set removes repeats when one VM has several disks using the filter.
      Set<ManagedObjectReference> vmsUsingIoFilter = new HashSet<ManagedObjectReference>();
      if (virtualDisks != null) {
         for (VirtualDiskId virtualDiskId : virtualDisks) {
            vmsUsingIoFilter.add(virtualDiskId.vm);
         }
      }

      Map<ManagedObjectReference, VmData[]> filterHostVmsMap =
            new HashMap<ManagedObjectReference, VmData[]>();

      for (ManagedObjectReference host : allHostVmsMap.keySet()) {
         List<VmData> filterVms = new LinkedList<VmData>();
         // Example: with H1 running A and B and disks from A listed twice, the set is {A} and H1
         // maps to [A]; a host running only C gets no key.
         for (VmData vmData : allHostVmsMap.get(host)) {
            if (vmsUsingIoFilter.contains(vmData.vmReference)) {
               filterVms.add(vmData);
            }
         }
         // Hosts with no matching VMs are left out, which getHostsFilterData then reads as null.
         if (!filterVms.isEmpty()) {
            filterHostVmsMap.put(host, filterVms.toArray(new VmData[filterVms.size()]));
         }
      }
      return filterHostVmsMap;
   }

   /**
    * Retrieves all hosts from the cluster
    *
    * @param clusterRef cluster reference
    * @return all cluster hosts
    */
   private Map<ManagedObjectReference, HostFilterData> getClusterHosts(
         ManagedObjectReference clusterRef) throws Exception {
      // Only the name property is requested, so each returned value is a host name paired with its
      // host reference.
      PropertyValue[] props =
            _queryExecutor.getPropertiesForRelatedObjects(clusterRef,
                  CLUSTER_HOST_PROP, HostSystem.class.getSimpleName(),
                  new String[] {
                     NAME_PROPERTY
                  });
      Map<ManagedObjectReference, HostFilterData> result =
            new HashMap<ManagedObjectReference, HostFilterData>();
      if (!ArrayUtil.isNullOrEmpty(props)) {
         for (PropertyValue pv : props) {
            HostFilterData hostData = new HostFilterData();
            hostData.hostReference = (ManagedObjectReference) pv.resourceObject;
            hostData.hostName = (String) pv.value;
            // Keyed by host reference so later results can be matched to the same HostFilterData;
            // a repeated reference keeps the last entry.
            result.put(hostData.hostReference, hostData);
         }
      }
      return result;
   }

   /**
    * Resolves the IoFilterManager of the server owning moRef through the session's service for its
    * server GUID, returning null when the service content has no manager reference.
    */
   private IoFilterManager getIoFilterManager(ManagedObjectReference moRef)
         throws Exception {
      String serviceGuid = moRef.getServerGuid();
      VcService vcService = VimSessionUtil.getService(serviceGuid);
      ServiceInstance content = vcService.getServiceInstance();
      ManagedObjectReference managerRef =
            content.getContent().getIoFilterManager();
      if (managerRef == null) {
         return null;
      }

      return (IoFilterManager) ManagedObjectUtil.getManagedObject(managerRef);
   }
}
