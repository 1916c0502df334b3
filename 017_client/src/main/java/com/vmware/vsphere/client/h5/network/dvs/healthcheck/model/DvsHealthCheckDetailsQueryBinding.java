/*
 * Query binding for any distributed switch that fetches its UUID and the runtime info of each host
 * member, and nests one HealthCheckHostMembersQueryBinding per host, reached through the host
 * relationship, with that host's name and proxy switches.
 */
package com.vmware.vsphere.client.h5.network.dvs.healthcheck.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.dvs.HostMember;

@QueryBinding("AnyDistributedVirtualSwitch")
public class DvsHealthCheckDetailsQueryBinding {

   @Property("AnyDistributedVirtualSwitch/config/uuid")
   public String uuid;

   @Property("AnyDistributedVirtualSwitch/runtime/hostMemberRuntime")
   public HostMember.RuntimeInfo[] runtimeInfos;
   
   @NestedQueryBinding
   @Relationship("AnyDistributedVirtualSwitch/host")
   public HealthCheckHostMembersQueryBinding[] dvsHostMembers;
   
}
