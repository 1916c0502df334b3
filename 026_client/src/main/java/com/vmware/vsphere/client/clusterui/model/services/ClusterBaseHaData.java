/*
 * Holds the HA settings shared by the HA configuration and the Edit HA wizard. The class has no
 * query binding of its own, so its property paths resolve through each concrete subclass bound to
 * ClusterComputeResource. Nested bindings pull in the VM component protection settings and the
 * failure condition data, while the remaining fields map single dasConfig values. Two helpers read
 * the advanced runtime info to report which storage failure types the cluster supports for VM
 * component protection.
 */
package com.vmware.vsphere.client.clusterui.model.services;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.vim.binding.vim.cluster.DasAdmissionControlPolicy;
import com.vmware.vim.binding.vim.cluster.DasAdvancedRuntimeInfo;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vsphere.client.cluster.model.configuration.ClusterHaVmcpData;

/**
 * Common fields for Edit High Availability wizard and HA configuration.
 *
 */
public abstract class ClusterBaseHaData {

   @NestedQueryBinding
   public ClusterHaVmcpData vmcpSettings;

   @Property("ClusterComputeResource/configurationEx/dasConfig/enabled")
   public boolean haEnabled;

   /**
    * HA Failure conditions information.
    */
   @NestedQueryBinding
   public FailureConditionData failureConditionData;

   /**
    * Used for default VM settings section.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/isolationResponse")
   public String isolationResponse;

   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/restartPriority")
   public String restartPriority;

   /**
    * Used for datastores section.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/hBDatastoreCandidatePolicy")
   public String heartbeatDatastoreCandidatePolicy;

   /**
    * Admission control section.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/admissionControlPolicy")
   public DasAdmissionControlPolicy admissionControlPolicy;

   @Property("ClusterComputeResource/configurationEx/dasConfig/admissionControlEnabled")
   public boolean admissionControlEnabled;

   @Property("ClusterComputeResource/configurationEx/dasConfig/admissionControlPolicy/cpuFailoverResourcesPercent")
   public int cpuFailoverPercent;

   @Property("ClusterComputeResource/configurationEx/dasConfig/admissionControlPolicy/memoryFailoverResourcesPercent")
   public int memoryFailoverPercent;

   @Property("ClusterComputeResource/configurationEx/dasConfig/admissionControlPolicy/failoverLevel")
   public int failoverHostNum;

   /**
    * Holds the length of the failover host array rather than the hosts themselves.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/admissionControlPolicy/failoverHosts/length")
   public int dedicatedHostNum;

   /**
    * Defines the monitoring rules.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/option")
   public OptionValue[] advancedOptions;

   @Property("ClusterComputeResource/configurationEx/dasConfig/hostMonitoring")
   public String hostMonitoring;

   @Property("ClusterComputeResource/configurationEx/dasConfig/vmMonitoring")
   public String vmMonitoring;

   /**
    * Marked transient, so Java serialization skips it; the two helpers below read it and must cope
    * with it being null.
    */
   @Property("ClusterComputeResource/dasAdvancedRuntimeInfo")
   public transient DasAdvancedRuntimeInfo dasAdvancedRuntimeInfo;

   /**
    * Checks each level for null before reading, so missing runtime info or a missing
    * supported-features object yields false instead of throwing.
    */
   public boolean isStoragePDLSupported() {
      return dasAdvancedRuntimeInfo != null && dasAdvancedRuntimeInfo.getVmcpSupported() != null
            && dasAdvancedRuntimeInfo.getVmcpSupported().isStoragePDLSupported();
   }

   /**
    * Uses the same null-guarded chain as the PDL check but reads the APD flag instead.
    */
   public boolean isStorageAPDSupported() {
      return dasAdvancedRuntimeInfo != null && dasAdvancedRuntimeInfo.getVmcpSupported() != null
            && dasAdvancedRuntimeInfo.getVmcpSupported().isStorageAPDSupported();
   }
}
