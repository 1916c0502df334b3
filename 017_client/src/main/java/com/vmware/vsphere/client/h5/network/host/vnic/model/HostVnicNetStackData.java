/*
 * Fetches a host's VMkernel adapters and its virtual NIC manager info in one HostSystem binding,
 * so callers get both from the same query.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManagerInfo;

@QueryBinding("HostSystem")
public class HostVnicNetStackData extends IdentifiableQueryBinding {

   @Property("HostSystem/config/network/vnic")
   public VirtualNic[] vnics;

   @Property("HostSystem/config/virtualNicManagerInfo")
   public VirtualNicManagerInfo vnicManagerInfo;
}
