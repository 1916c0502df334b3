/*
 * Holds a cluster's defaults for DRS, HA, restart orchestration and VM tools monitoring, as read
 * from a ClusterComputeResource by the query framework. Each annotated field is filled from the
 * property path it names. The nested vmcpSettings object is bound to the same resource type and
 * supplies the component protection values. Boxed Boolean fields can stay null when a value is
 * absent, while the primitive int fields start at 0.
 */
package com.vmware.vsphere.client.clusterui.model.configuration;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.cluster.DrsConfigInfo.DrsBehavior;
import com.vmware.vim.binding.vim.cluster.VmOrchestrationInfo;
import com.vmware.vim.binding.vim.cluster.VmReadiness;

/**
 * The query binding ties every property path below to the cluster object, so all fields describe
 * one cluster.
 */
@QueryBinding("ClusterComputeResource")
public class ClusterAddOverrideData {

   // Nested query to get information related with one Cluster -> VM Component
   // Protection HA info
   @NestedQueryBinding
   public ClusterHaVmcpData vmcpSettings;

   /**
    * The array holds one entry for each orchestration setting that the property returns.
    */
   @Property("ClusterComputeResource/configurationEx/vmOrchestration")
   public VmOrchestrationInfo[] vmOrchestrationCondition;

   /**
    * This is the cluster-wide readiness default, and it sits apart from the entries in
    * vmOrchestrationCondition.
    */
   @Property("ClusterComputeResource/configurationEx/orchestration/defaultVmReadiness")
   public VmReadiness defaultVmReadiness;

   @Property("ClusterComputeResource/configurationEx/drsConfig/enabled")
   public Boolean drsEnabled;
   @Property("ClusterComputeResource/configurationEx/dasConfig/enabled")
   public Boolean haEnabled;
   @Property("ClusterComputeResource/configurationEx/drsConfig/defaultVmBehavior")
   public DrsBehavior clusterDrsAutomationLevel;
   /**
    * The restart priority is kept as a raw string, not as an enum.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/restartPriority")
   public String clusterVmRestartPriority;
   /**
    * Because this is a primitive int, a missing timeout reads as 0 and cannot be told apart from a
    * real 0.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/restartPriorityTimeout")
   public int clusterVmRestartPriorityTimeout;
   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/isolationResponse")
   public String clusterIsolationResponse;
   @Property("ClusterComputeResource/configurationEx/dasConfig/vmMonitoring")
   public String vmMonitoring;
   /**
    * The four monitoring ints below come from the same vmToolsMonitoringSettings node.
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
