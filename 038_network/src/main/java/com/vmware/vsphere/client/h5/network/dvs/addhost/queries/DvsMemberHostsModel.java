/*
 * Queries a distributed switch for its per-host runtime info and for its host members. Each member
 * is resolved by a nested query into one DvsHostMemberModel that carries that host's own
 * properties.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.queries;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.dvs.HostMember;

@QueryBinding("AnyDistributedVirtualSwitch")
public class DvsMemberHostsModel {

   @Property("AnyDistributedVirtualSwitch/runtime/hostMemberRuntime")
   public HostMember.RuntimeInfo[] hostMemberRuntimeInfos;

   @Relationship("AnyDistributedVirtualSwitch/summary/hostMember")
   @NestedQueryBinding()
   public DvsHostMemberModel[] dvsHostMemberModels;

}
