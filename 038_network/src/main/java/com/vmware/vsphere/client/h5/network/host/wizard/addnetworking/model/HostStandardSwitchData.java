/*
 * Query binding on HostSystem that reads the host version, standard and proxy switches, network
 * capability and name, then derives two values from them. Both getters read fields that the query
 * fills, so the query must run before either getter is called.
 */
package com.vmware.vsphere.client.h5.network.host.wizard.addnetworking.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;
import com.vmware.vsphere.client.modules.api.network.HostNetworkCapability;

@QueryBinding("HostSystem")
public class HostStandardSwitchData extends IdentifiableQueryBinding {
   private static final int MAX_PORTS_NUMBER = 4096;

   @Property("HostSystem/config/product/version")
   public transient String hostVersion;

   @Property("HostSystem/config/network/vswitch")
   public transient VirtualSwitch[] standardSwitches;

   @Property("HostSystem/config/network/proxySwitch")
   public transient HostProxySwitch[] proxySwitches;

   @Property("HostSystem/hostNetworkCapability")
   public transient HostNetworkCapability hostNetworkCapability;

   @Property("HostSystem/name")
   public String name;

   /**
    * Reads straight from the capability object, so a null hostNetworkCapability throws
    * NullPointerException.
    */
   public boolean getSwitchAutoScaleSupported() {
      return hostNetworkCapability.proxySwitchAutoScaleSupported;
   }

   /**
    * Passes the capability and both switch arrays to NetworkUtil, which computes the count.
    */
   public int getAvailablePortsNumber() {
     return NetworkUtil.calculateAvailablePortsCountByNetworkInfo(hostNetworkCapability,
              standardSwitches, proxySwitches);
   }
}
