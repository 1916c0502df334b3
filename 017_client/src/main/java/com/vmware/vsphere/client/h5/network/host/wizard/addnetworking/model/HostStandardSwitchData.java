/*
 * Loads a host's version, standard and proxy switch arrays, network capability and name in one
 * HostSystem query, and exposes two derived values through getters. The available port count is
 * handed off to HostPortUtil together with the capability and both switch arrays.
 */
package com.vmware.vsphere.client.h5.network.host.wizard.addnetworking.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.HostPortUtil;
import com.vmware.vsphere.client.modules.api.network.HostNetworkCapability;

/**
 * Model representing host standard switches data
 */
@Dto
@QueryBinding("HostSystem")
public class HostStandardSwitchData extends IdentifiableQueryBinding {
   private final static int MAX_PORTS_NUMBER = 4096;
   
   /**
    * The query-bound inputs below are transient, so Java serialization skips them. name is the
    * only bound field without that modifier.
    */
   @Property("HostSystem/config/product/version")
   transient public String hostVersion;
   
   @Property("HostSystem/config/network/vswitch")
   transient public VirtualSwitch[] standardSwitches;
   
   @Property("HostSystem/config/network/proxySwitch")
   transient public HostProxySwitch[] proxySwitches;

   @Property("HostSystem/hostNetworkCapability")
   transient public HostNetworkCapability hostNetworkCapability;
   
   @Property("HostSystem/name")
   public String name;

   
   /**
    * Needs hostNetworkCapability to have been filled by the query before this is called.
    */
   public boolean getSwitchAutoScaleSupported() {
      return hostNetworkCapability.proxySwitchAutoScaleSupported;
   }
   
   // Calculate available ports
   public int getAvailablePortsNumber() {
      return HostPortUtil.calculateAvailablePortsCountByNetworkInfo(hostNetworkCapability, 
            standardSwitches, proxySwitches);
   }
}
