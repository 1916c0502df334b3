/*
 * Declares a cluster-scoped data object whose fields each name a property path on
 * ClusterComputeResource, mostly under configurationEx/drsConfig and configurationEx/dasConfig, so
 * that one query can fill the cluster-wide DRS, HA, VM monitoring and orchestration defaults. VMCP
 * settings are not listed here. The nested ClusterHaVmcpData field carries its own property
 * bindings against the same resource type. The class holds no logic, so readers must handle any
 * defaulting of unset values.
 */
package com.vmware.vsphere.client.cluster.model.configuration;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.cluster.DrsConfigInfo;
import com.vmware.vim.binding.vim.cluster.VmOrchestrationInfo;
import com.vmware.vim.binding.vim.cluster.VmReadiness;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
@QueryBinding("ClusterComputeResource")
public class ClusterAddOverrideData {
   /* Object with vmcp settings. */
   @NestedQueryBinding
   public ClusterHaVmcpData vmcpSettings;

   // VM Placement Orchestration
   @Property("ClusterComputeResource/configurationEx/vmOrchestration")
   public VmOrchestrationInfo[] vmOrchestrationCondition;

   // default VM Readiness
   @Property("ClusterComputeResource/configurationEx/orchestration/defaultVmReadiness")
   public VmReadiness defaultVmReadiness;

   // DRS & HA state:
   @Property("ClusterComputeResource/configurationEx/drsConfig/enabled")
   public Boolean drsEnabled;

   /**
    * This is a boxed Boolean, like drsEnabled, so a missing value stays null rather than false.
    * Readers must check for null before unboxing.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/enabled")
   public Boolean haEnabled;

   @Property("ClusterComputeResource/configurationEx/drsConfig/defaultVmBehavior")
   public DrsConfigInfo.DrsBehavior clusterDrsAutomationLevel;

   @Property("ClusterComputeResource/configurationEx/dasConfig/hostMonitoring")
   public String hostMonitoring;

   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/restartPriority")
   public String clusterVmRestartPriority;

   /**
    * A primitive int cannot hold null, so an unfilled timeout reads as 0 and looks the same as an
    * explicit zero.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/restartPriorityTimeout")
   public int clusterVmRestartPriorityTimeout;

   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/isolationResponse")
   public String clusterIsolationResponse;

   @Property("ClusterComputeResource/configurationEx/dasConfig/vmMonitoring")
   public String vmMonitoring;

   /**
    * These four tools-monitoring values share the defaultVmSettings/vmToolsMonitoringSettings path
    * prefix. Because they are primitives, each also reads as 0 when not filled.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmToolsMonitoringSettings/failureInterval")
   public int vmToolsMonitorFailureInt;

   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmToolsMonitoringSettings/maxFailureWindow")
   public int vmToolsMonitorMaxFailureWindow;

   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmToolsMonitoringSettings/maxFailures")
   public int vmToolsMonitorMaxFailures;

   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmToolsMonitoringSettings/minUpTime")
   public int vmToolsMonitorMinUpTime;

}
