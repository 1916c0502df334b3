/*
 * Answers fault tolerance queries for a virtual machine by finding its cluster through the data
 * service and calling the cluster's fault tolerance query methods. Each method needs the VM to be
 * in a cluster but reacts differently when it is not. The compatibility check returns a result
 * carrying an error, the host query throws, and the datastore query logs and returns null. The
 * datastore query also resolves the cluster's compatible datastore references into full
 * DatastoreInfo entries taken from the config target of the cluster's environment browser.
 */
package com.vmware.vsphere.client.vm.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.vm.ConfigTarget;
import com.vmware.vim.binding.vim.vm.DatastoreInfo;
import com.vmware.vim.binding.vim.vm.FaultToleranceConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.vm.ft.VmFtCompatibleDatastores;
import com.vmware.vsphere.client.vm.util.Util;

import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmFaultToleranceServiceImpl implements VmFaultToleranceServiceInternal  {
   /**
    * Property names read from the VM through QueryUtil to find its cluster and its current host.
    */
   private static final String VM_PROPERTY_CLUSTER = "cluster";
   private static final String VM_PROPERTY_HOST = "host";

   private static final Log _logger = LogFactory.getLog(VmFaultToleranceServiceImpl.class);

   private DataService _dataService;

   public VmFaultToleranceServiceImpl(DataService dataService) {
      _dataService = dataService;
   }

   @Override
   public ClusterComputeResource.FtCompatibilityResult getFaultToleranceCompatibility(
         ManagedObjectReference vmRef) throws Exception {
      ClusterComputeResource.FtCompatibilityResult result = null;
      ManagedObjectReference clusterRef = (ManagedObjectReference) QueryUtil
         .getProperty(_dataService, vmRef, VM_PROPERTY_CLUSTER);
      // A VM outside a cluster is reported as a compatibility error, not an exception, so callers
      // on this path still get a result to show.
      if (clusterRef == null) {
         result = createVmNotInClusterResult(vmRef);
         return result;
      }

      ClusterComputeResource cluster =
            (ClusterComputeResource) ManagedObjectUtil.getManagedObject(clusterRef);
      result = cluster.queryCompatibilityForFaultTolerance(vmRef);

      return result;
   }

   @Override
   public ClusterComputeResource.FtCompatibleHostResult[] getFtCompatibleHosts(
         ManagedObjectReference vmRef, 
         FaultToleranceConfigSpec placement) throws Exception {
      ManagedObjectReference clusterRef = (ManagedObjectReference) QueryUtil
         .getProperty(_dataService, vmRef, VM_PROPERTY_CLUSTER);

      // Unlike the compatibility check, this query cannot proceed without a cluster and throws
      // with the same localized message.
      if (clusterRef == null) {
         String message = Util.getLocalizedString("error.cannotFindVmCluster");
         throw new IllegalArgumentException(message);
      }

      ClusterComputeResource cluster =
            (ClusterComputeResource) ManagedObjectUtil.getManagedObject(clusterRef);

      ClusterComputeResource.FtCompatibleHostResult[] result =
            cluster.queryFaultToleranceCompatibleHosts(vmRef, placement);

      return result;
   }

   @Override
   public VmFtCompatibleDatastores getFtCompatibleDatastores(
         ManagedObjectReference vmRef) throws Exception {
      ManagedObjectReference clusterRef = (ManagedObjectReference) QueryUtil
         .getProperty(_dataService, vmRef, VM_PROPERTY_CLUSTER);
      if (clusterRef == null) {
         _logger.error("Unable to get cluster for vm " +
            ManagedObjectUtil.morefToString(vmRef));
         return null;
      }
      ClusterComputeResource cluster =
            (ClusterComputeResource) ManagedObjectUtil.getManagedObject(clusterRef);

      ClusterComputeResource.FtCompatibleDatastoresResult compatibleDatastoreResult =
            cluster.queryFaultToleranceCompatibleDatastores(vmRef, null);

      ManagedObjectReference[] metadataDatastores =
            compatibleDatastoreResult.compatibleFtMetadataDatastores;
      ManagedObjectReference[] secondaryConfigDatastores =
            compatibleDatastoreResult.compatibleFtSecondaryConfigDatastores;
      ManagedObjectReference[] secondaryDiskDatastores =
            compatibleDatastoreResult.compatibleFtSecondaryDiskDatastores;

      // If any of the three lists is null or empty, the method returns null before the environment
      // browser and host lookups. A caller cannot tell this case apart from a missing cluster or
      // host.
      if (ArrayUtils.isEmpty(metadataDatastores)
            || ArrayUtils.isEmpty(secondaryConfigDatastores)
            || ArrayUtils.isEmpty(secondaryDiskDatastores)) {

         // don't do extra queries
         return null;
      }

      ManagedObjectReference envBrowserRef =
            cluster.getEnvironmentBrowser();
      EnvironmentBrowser envBrowser =
            (EnvironmentBrowser) ManagedObjectUtil.getManagedObject(envBrowserRef);
      // Queried with a null host argument; its datastore array is the lookup source for the
      // references returned above.
      ConfigTarget configTarget =
            envBrowser.queryConfigTarget(null);

      DatastoreInfo[] clusterDsInfos = configTarget.datastore;

      // index the cluster datastore infos by moref value
      HashMap<String, DatastoreInfo> dsInfoByMorefUid =
            new HashMap<String, DatastoreInfo>();
      for (DatastoreInfo dsi : clusterDsInfos) {
         dsInfoByMorefUid.put(dsi.datastore.datastore.getValue(), dsi);
      }

      VmFtCompatibleDatastores result = new VmFtCompatibleDatastores();
      // The host lookup runs after the cluster and config target queries, so a VM with no host
      // still costs those calls before null is returned.
      ManagedObjectReference primaryHost = (ManagedObjectReference) QueryUtil
         .getProperty(_dataService, vmRef, VM_PROPERTY_HOST);

      if (primaryHost == null) {
         _logger.error("Unable to get host for vm " +
            ManagedObjectUtil.morefToString(vmRef));
         return null;
      }

      result.primaryHost = primaryHost;

      // Each output array keeps the length and order of the server's list; a reference missing
      // from the config target leaves a null entry at its index.
      result.metadataDatastores = new DatastoreInfo[metadataDatastores.length];
      for (int i = 0; i < metadataDatastores.length; i++) {
         result.metadataDatastores[i] =
            dsInfoByMorefUid.get(metadataDatastores[i].getValue());
      }

      result.secondaryConfigDatastores =
            new DatastoreInfo[secondaryConfigDatastores.length];
      for (int i = 0; i < secondaryConfigDatastores.length; i++) {
         result.secondaryConfigDatastores[i] =
            dsInfoByMorefUid.get(secondaryConfigDatastores[i].getValue());
      }

      result.secondaryDiskDatastores =
            new DatastoreInfo[secondaryDiskDatastores.length];
      for (int i = 0; i < secondaryDiskDatastores.length; i++) {
         result.secondaryDiskDatastores[i] =
            dsInfoByMorefUid.get(secondaryDiskDatastores[i].getValue());
      }

      return result;
   }

   /**
    * Builds a result whose only content is a single MethodFault carrying the localized
    * cannot-find-cluster message in its errors array; other fields stay unset.
    */
   private ClusterComputeResource.FtCompatibilityResult createVmNotInClusterResult(
         ManagedObjectReference vmRef) throws Exception {
      ClusterComputeResource.FtCompatibilityResult result =
            new ClusterComputeResource.FtCompatibilityResult();
      String message = Util.getLocalizedString("error.cannotFindVmCluster");

      MethodFault fault = new MethodFault(message);
      fault.setMessage(message);

      result = new ClusterComputeResource.FtCompatibilityResult();
      result.errors = new MethodFault[] { fault };
      return result;
   }
}
