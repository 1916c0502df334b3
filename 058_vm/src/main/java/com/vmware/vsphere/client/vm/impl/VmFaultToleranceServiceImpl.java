/*
 * Answers fault-tolerance questions about a VM by reading the VM's cluster reference through the
 * data service and then calling that cluster's managed object. The compatibility check returns a
 * result that carries one error when the VM has no cluster. The host and datastore queries throw
 * IllegalArgumentException in that case instead. Host results have their error and warning arrays
 * passed through transformFaultArray. The datastore query joins the cluster's compatible datastore
 * references with DatastoreInfo entries from the cluster's environment browser, and adds the VM's
 * current host.
 */
package com.vmware.vsphere.client.vm.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ClusterComputeResource.FtCompatibilityResult;
import com.vmware.vim.binding.vim.ClusterComputeResource.FtCompatibleDatastoresResult;
import com.vmware.vim.binding.vim.ClusterComputeResource.FtCompatibleHostResult;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.vm.ConfigTarget;
import com.vmware.vim.binding.vim.vm.DatastoreInfo;
import com.vmware.vim.binding.vim.vm.FaultToleranceConfigSpec;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.vm.VmFaultToleranceServiceInternal;
import com.vmware.vsphere.client.vm.ft.VmFtCompatibleDatastores;
import com.vmware.vsphere.client.vm.util.Util;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmFaultToleranceServiceImpl implements VmFaultToleranceServiceInternal {

   /**
    * Property names read from the VM through QueryUtil.getProperty: the containing cluster and the
    * host the VM runs on.
    */
   private final static String VM_PROPERTY_CLUSTER = "cluster";
   private final static String VM_PROPERTY_HOST = "host";

   private static final Log _logger = LogFactory
         .getLog(VmFaultToleranceServiceImpl.class);

   /**
    * Set once by the constructor and used for every property lookup on the VM.
    */
   private DataService _dataService = null;

   public VmFaultToleranceServiceImpl(DataService dataService) {
      this._dataService = dataService;
   }

   @Override
   public FtCompatibilityResult
         getFaultToleranceCompatibility(ManagedObjectReference vmRef)
               throws Exception  {
      FtCompatibilityResult result =  null;

      // A null value means no cluster is reported for the VM, so there is no cluster object to
      // query.
      ManagedObjectReference clusterRef = (ManagedObjectReference) QueryUtil.getProperty(_dataService, vmRef, VM_PROPERTY_CLUSTER);
      if (clusterRef == null) {
         // Unlike the host and datastore queries, this reports a missing cluster as an error
         // inside the result rather than throwing.
         result = createVmNotInClusterResult(vmRef);
         return result;
      }

      ClusterComputeResource cluster = (ClusterComputeResource) ManagedObjectUtil.getManagedObject(clusterRef);
      // The server's result is returned as is, without the fault message rewriting applied to host
      // results.
      result = cluster.queryCompatibilityForFaultTolerance(vmRef);

      return result;
   }
   

   @Override
   public FtCompatibleHostResult[]
         getFtCompatibleHosts(ManagedObjectReference vmRef,
               FaultToleranceConfigSpec placement) throws Exception {
      ManagedObjectReference clusterRef = (ManagedObjectReference) QueryUtil.getProperty(_dataService, vmRef, VM_PROPERTY_CLUSTER);

      if (clusterRef == null) {
         String message = Util.getLocalizedString("error.cannotFindVmCluster");
         throw new IllegalArgumentException(message);
      }

      ClusterComputeResource cluster = (ClusterComputeResource) ManagedObjectUtil.getManagedObject(clusterRef);
      // The placement spec is forwarded unchanged. Each returned entry's errors and warnings are
      // rewritten next; an empty array becomes null.
      FtCompatibleHostResult[] result = cluster.queryFaultToleranceCompatibleHosts(vmRef, placement);

      // Retrieve localized strings for all fault messages
      for(FtCompatibleHostResult res : result) {
         res.errors = transformFaultArray(res.errors);
         res.warnings = transformFaultArray(res.warnings);
      }

      return result;
   }

   /**
    * Replaces each VMOMI fault that carries fault messages with a new fault
    * whose message is the first of those messages. Other entries are kept.
    * Returns null for a null or empty array.
    */
   static private Exception[] transformFaultArray(Exception[] faultArray) {
      if(ArrayUtil.isNullOrEmpty(faultArray)) {
         return null;
      }

      // The output array has the same length and order as the input, so index i always matches
      // index i.
      Exception[] result = new Exception[faultArray.length];

      for(int i=0; i<faultArray.length; i++) {
         if(!(faultArray[i] instanceof MethodFault)) {
            // Not a VMOMI fault; send back the exception
            result[i] = faultArray[i];
            continue;
         }

         MethodFault mf = (MethodFault) faultArray[i];

         LocalizableMessage[] faultMessages = mf.getFaultMessage();
         if(ArrayUtil.isNullOrEmpty(faultMessages)) {
            // FaultMessage array is empty; send back the fault
            result[i] = faultArray[i];
            continue;
         }

         // The replacement carries only the message text. For a fault whose messages are [m1, m2],
         // the result holds a new MethodFault whose message is m1's text, and the other fields of
         // the original fault are not copied.
         MethodFault newMf = new MethodFault();
         String localizedMessage = faultMessages[0].getMessage();
         newMf.setMessage(localizedMessage);
         result[i] = newMf;
      }

      return result;
   }


   @Override
   public VmFtCompatibleDatastores
            getFtCompatibleDatastores(ManagedObjectReference vmRef) throws Exception {

      // Builds a composite object with the FT compatible datastores
      // and the host that the VM is running on.
      ManagedObjectReference clusterRef = (ManagedObjectReference) QueryUtil.getProperty(_dataService, vmRef, VM_PROPERTY_CLUSTER);

      if (clusterRef == null) {
         String message = Util.getLocalizedString("error.cannotFindVmCluster");
         throw new IllegalArgumentException(message);
      }
      ClusterComputeResource cluster = (ClusterComputeResource) ManagedObjectUtil.getManagedObject(clusterRef);

      FtCompatibleDatastoresResult compatibleDatastoreResult = cluster.queryFaultToleranceCompatibleDatastores(vmRef, null);
      ManagedObjectReference[] metadataDatastores = compatibleDatastoreResult.compatibleFtMetadataDatastores;
      ManagedObjectReference[] secondaryConfigDatastores = compatibleDatastoreResult.compatibleFtSecondaryConfigDatastores;
      ManagedObjectReference[] secondaryDiskDatastores = compatibleDatastoreResult.compatibleFtSecondaryDiskDatastores;

      // If any one of the three categories has no compatible datastore, the whole answer is null.
      // The caller gets the same null when the host lookup below fails.
      if (ArrayUtil.isNullOrEmpty(metadataDatastores) ||
          ArrayUtil.isNullOrEmpty(secondaryConfigDatastores) ||
          ArrayUtil.isNullOrEmpty(secondaryDiskDatastores)) {
         return null;
      }

      //returns the datastores of the cluster's config target
      //we need to match them to datastores that are compatible for FT
      ManagedObjectReference envBrowserRef = cluster.getEnvironmentBrowser();
      EnvironmentBrowser envBrowser = (EnvironmentBrowser) ManagedObjectUtil.getManagedObject(envBrowserRef);
      ConfigTarget configTarget = envBrowser.queryConfigTarget(null);

      DatastoreInfo[] clusterDsInfos = configTarget.datastore;
      // Keyed by the reference's value string only. If the config target lists the same value
      // twice, the later entry wins.
      HashMap<String, DatastoreInfo> dsInfoByMorefUid = new HashMap<String, DatastoreInfo>();
      for(DatastoreInfo dsi : clusterDsInfos) {
         dsInfoByMorefUid.put(dsi.datastore.datastore.getValue(), dsi);
      }

      VmFtCompatibleDatastores result = new VmFtCompatibleDatastores();
      ManagedObjectReference primaryHost = (ManagedObjectReference)
            QueryUtil.getProperty(_dataService, vmRef, VM_PROPERTY_HOST);
      // This check runs after the environment browser query, so that query is made even when the
      // method then returns null.
      if (primaryHost == null) {
         _logger.error("Unable to get host for vm " +
                       ManagedObjectUtil.morefToString(vmRef) );

         return null;
      }

      result.primaryHost = primaryHost;
      // Each compatible reference is resolved through the map. A reference absent from the config
      // target leaves a null entry at its index, so the lengths always match the server's arrays.
      result.metadataDatastores = new DatastoreInfo[metadataDatastores.length];
      for (int i = 0; i < metadataDatastores.length; i++) {
         result.metadataDatastores[i] = dsInfoByMorefUid.get(metadataDatastores[i].getValue());
      }

      result.secondaryConfigDatastores = new DatastoreInfo[secondaryConfigDatastores.length];
      for (int i = 0; i < secondaryConfigDatastores.length; i++) {
         result.secondaryConfigDatastores[i] = dsInfoByMorefUid.get(secondaryConfigDatastores[i].getValue());
      }

      result.secondaryDiskDatastores = new DatastoreInfo[secondaryDiskDatastores.length];
      for (int i = 0; i < secondaryDiskDatastores.length; i++) {
         result.secondaryDiskDatastores[i] = dsInfoByMorefUid.get(secondaryDiskDatastores[i].getValue());
      }

      return result;
   }


   /**
    * Builds a result whose errors array holds a single MethodFault with the localized "cannot find
    * cluster" text.
    */
   private FtCompatibilityResult createVmNotInClusterResult(ManagedObjectReference vmRef)
               throws Exception {
      FtCompatibilityResult result = new FtCompatibilityResult();
      String message = Util.getLocalizedString("error.cannotFindVmCluster");
      // The localized text is given both to the constructor and to setMessage.
      MethodFault fault = new MethodFault(message);
      fault.setMessage(message);
      result = new FtCompatibilityResult();
      result.errors = new MethodFault[]{ fault };

      return result;
   }
}
