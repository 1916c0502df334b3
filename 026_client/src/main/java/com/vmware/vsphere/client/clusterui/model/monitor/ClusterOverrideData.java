/*
 * Query-bound view of a ClusterComputeResource that reads the cluster-wide DRS, HA and
 * orchestration defaults along with the per-VM DRS, HA and orchestration override arrays. Each
 * annotated field is filled from the property path in its annotation, and ClusterNameData adds its
 * own fields to the same query. The only derived value is the EVC check, which depends on
 * evcModeKey alone.
 */
package com.vmware.vsphere.client.clusterui.model.monitor;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.cluster.DasVmConfigInfo;
import com.vmware.vim.binding.vim.cluster.DrsConfigInfo;
import com.vmware.vim.binding.vim.cluster.DrsVmConfigInfo;
import com.vmware.vim.binding.vim.cluster.VmOrchestrationInfo;

/**
 * Describes cluster VM overrides.
 */
@QueryBinding("ClusterComputeResource")
public class ClusterOverrideData extends ClusterNameData {

   /**
    * Boolean rather than boolean, so this and the other wrapper-typed fields can hold null as well
    * as true or false.
    */
   @Property("ClusterComputeResource/configurationEx/drsConfig/enabled")
   public Boolean drsEnabled;

   @Property("ClusterComputeResource/configurationEx/drsConfig/defaultVmBehavior")
   public DrsConfigInfo.DrsBehavior clusterDrsAutomationLevel;

   @Property("ClusterComputeResource/configurationEx/drsConfig/enableVmBehaviorOverrides")
   public Boolean clusterPerVmAutomationEnabled;

   /**
    * Per-VM DRS entries; they sit beside the cluster default behavior and the flag that allows
    * per-VM overrides.
    */
   @Property("ClusterComputeResource/configurationEx/drsVmConfig")
   public DrsVmConfigInfo[] drsVmConfigInfos;

   @Property("ClusterComputeResource/configurationEx/dasConfig/enabled")
   public Boolean haEnabled;

   /**
    * Kept as a raw String, as are the other HA settings below, rather than as an enum type.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/vmMonitoring")
   public String vmMonitoring;

   @Property("ClusterComputeResource/configurationEx/dasConfig/vmComponentProtecting")
   public String vmComponentProtecting;

   /**
    * The fields read from defaultVmSettings hold cluster defaults; the per-VM HA values come
    * separately through dasVmConfigInfos.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/isolationResponse")
   public String clusterHostIsolationResponse;

   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmComponentProtectionSettings/"
            + "vmStorageProtectionForPDL")
   public String vmStorageProtectionForPDL;

   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmComponentProtectionSettings/"
            + "vmStorageProtectionForAPD")
   public String vmStorageProtectionForAPD;

   /**
    * Integer, unlike the int timing fields, so an absent delay can be held as null.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmComponentProtectionSettings/"
            + "vmTerminateDelayForAPDSec")
   public Integer vmTerminateDelayForAPDSec;
   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmComponentProtectionSettings/"
            + "vmReactionOnAPDCleared")
   public String vmReactionOnAPDCleared;

   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/restartPriority")
   public String clusterVmRestartPriority;

   /**
    * Primitive int, so unlike the wrapper fields it cannot hold null and starts at 0.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/restartPriorityTimeout")
   public int clusterVmRestartPriorityTimeout;

   @Property("ClusterComputeResource/configurationEx/orchestration/defaultVmReadiness/readyCondition")
   public String clusterVmReadyCondition;

   /**
    * Despite its name, this field holds the postReadyDelay of the default VM readiness.
    */
   @Property("ClusterComputeResource/configurationEx/orchestration/defaultVmReadiness/postReadyDelay")
   public int clusterVmRestartConditionDelay;

   /**
    * Per-VM HA entries, the counterpart to drsVmConfigInfos.
    */
   @Property("ClusterComputeResource/configurationEx/dasVmConfig")
   public DasVmConfigInfo[] dasVmConfigInfos;

   /**
    * Taken from the cluster summary; isEvcEnabled depends only on this field.
    */
   @Property("ClusterComputeResource/summary/currentEVCModeKey")
   public String evcModeKey;

   /**
    * This and the next three ints hold the cluster default VM Tools monitoring settings.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmToolsMonitoringSettings/"
         + "failureInterval")
   public int vmToolsMonitorFailureInt;

   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmToolsMonitoringSettings/"
         + "maxFailureWindow")
   public int vmToolsMonitorMaxFailureWindow;

   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmToolsMonitoringSettings/"
         + "maxFailures")
   public int vmToolsMonitorMaxFailures;

   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmToolsMonitoringSettings/"
         + "minUpTime")
   public int vmToolsMonitorMinUpTime;

   /**
    * Per-VM orchestration entries, held under a name that does not match the property.
    */
   @Property("ClusterComputeResource/configurationEx/vmOrchestration")
   public VmOrchestrationInfo[] resOrchVmConfig;

   /**
    * True for any non-null mode key; the key's value is not inspected.
    */
   public Boolean isEvcEnabled() {
      return evcModeKey != null;
   }

}
