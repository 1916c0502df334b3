/*
 * Query binding for a VMware distributed switch that reads the runtime info of its host members
 * and its array of health check configs. It also nests one
 * DvsHealthCheckHostMembersRuntimeQueryBinding per host reached through the summary hostMember
 * relationship, which supplies each host's connection state, name and icon.
 */
package com.vmware.vsphere.client.h5.network.dvs.healthcheck.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.HostMember;

@QueryBinding("VmwareDistributedVirtualSwitch")
public class DvsHealthCheckQueryBinding {

   @Property("VmwareDistributedVirtualSwitch/runtime/hostMemberRuntime")
   public HostMember.RuntimeInfo[] runtimeInfos;

   @Property("VmwareDistributedVirtualSwitch/config/healthCheckConfig")
   public DistributedVirtualSwitch.HealthCheckConfig[] healthCheckConfigs;
   
   @NestedQueryBinding
   @Relationship("VmwareDistributedVirtualSwitch/summary/hostMember")
   public DvsHealthCheckHostMembersRuntimeQueryBinding[] hostsRuntimeData;
   
}
