/*
 * Query binding on a host that loads, in one read, its name, the standard, opaque and proxy switch
 * arrays from the host network config, and the host network capability. Through the dvs
 * relationship it also loads nested DvsUuidData entries for the related distributed switches.
 */
package com.vmware.vsphere.client.h5.network.host.virtualswitch.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.OpaqueSwitch;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vsphere.client.modules.api.network.HostNetworkCapability;

@QueryBinding("HostSystem")
public class HostVirtualSwitchData extends IdentifiableQueryBinding {

   @Property("HostSystem/name")
   public String hostName;

   @Property("HostSystem/config/network/vswitch")
   public VirtualSwitch[] standardSwitches;

   @Property("HostSystem/config/network/opaqueSwitch")
   public OpaqueSwitch[] opaqueSwitches;

   @Property("HostSystem/config/network/proxySwitch")
   public HostProxySwitch[] proxySwitches;

   /**
    * Resolved as a nested query over the related distributed switches rather than as a plain
    * property read.
    */
   @Relationship("HostSystem/dvs")
   @NestedQueryBinding
   public DvsUuidData[] dvsUuidData;

   @Property("HostSystem/hostNetworkCapability")
   public HostNetworkCapability hostNetworkCapability;
}
