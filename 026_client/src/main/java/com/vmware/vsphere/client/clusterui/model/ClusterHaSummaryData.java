/*
 * Binds one cluster's HA settings and admission control figures for the summary portlet in a
 * single query. These cover the configured policy and whether it is enabled, configured versus
 * current failover percentages and host counts, and monitoring settings. The reserved failover
 * hosts are fetched as nested HostResourceData rows.
 */
package com.vmware.vsphere.client.clusterui.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.cluster.DasAdmissionControlPolicy;

/**
 * Contains the properties necessary to display the HA Summary portlet.
 */
@QueryBinding("ClusterComputeResource")
public class ClusterHaSummaryData extends IdentifiableQueryBinding {
   @Property("ClusterComputeResource/configurationEx/dasConfig/admissionControlPolicy")
   public DasAdmissionControlPolicy admissionControlPolicy;

   @Property("ClusterComputeResource/configurationEx/dasConfig/admissionControlEnabled")
   public boolean admissionControlEnabled;

   @Property("ClusterComputeResource/pmemHaCapable")
   public boolean pmemHaCapable;

   @Property("ClusterComputeResource/configurationEx/dasConfig/hostMonitoring")
   public String hostMonitoring;

   @Property("ClusterComputeResource/configurationEx/dasConfig/vmMonitoring")
   public String vmMonitoring;

   /**
    * A configured percentage read from the policy object; compare it with the current value taken
    * from the summary's admission control info.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/admissionControlPolicy/cpuFailoverResourcesPercent")
   public int cpuFailoverPercent;

   @Property("ClusterComputeResource/configurationEx/dasConfig/admissionControlPolicy/memoryFailoverResourcesPercent")
   public int memoryFailoverPercent;

   /**
    * Current percentages come from the summary and are shown beside the configured ones above.
    */
   @Property("ClusterComputeResource/summary/admissionControlInfo/currentCpuFailoverResourcesPercent")
   public int currentCpuFailoverPercent;

   @Property("ClusterComputeResource/summary/admissionControlInfo/currentMemoryFailoverResourcesPercent")
   public int currentMemoryFailoverPercent;

   @Property("ClusterComputeResource/summary/admissionControlInfo/currentPMemFailoverResourcesPercent")
   public int currentPMemFailoverResourcesPercent;

   /**
    * The configured failover level from the policy; currentNumFailoverHosts below is the level the
    * summary reports now.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/admissionControlPolicy/failoverLevel")
   public int numFailoverHosts;

   @Property("ClusterComputeResource/summary/admissionControlInfo/currentFailoverLevel")
   public int currentNumFailoverHosts;

   /**
    * The total host count from the cluster summary.
    */
   @Property("ClusterComputeResource/summary/numHosts")
   public int numHosts;

   /**
    * Stores the list of failover hosts. Can be null or empty in case there are no failover hosts
    * selected.
    */
   @NestedQueryBinding
   @Relationship("ClusterComputeResource/configurationEx/dasConfig/admissionControlPolicy/failoverHosts")
   public HostResourceData[] hostData;

   @Property("ClusterComputeResource/configurationEx/infraUpdateHaConfig.enabled")
   public boolean infraUpdateHaEnabled;

   /**
    * The behavior string read from the infraUpdateHaConfig object.
    */
   @Property("ClusterComputeResource/configurationEx/infraUpdateHaConfig/behavior")
   public String behaviorInfraUpdate;

   /**
    * The property that contains whether VM/Host HA is enabled.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/enabled")
   public boolean isHaEnabled;
}
