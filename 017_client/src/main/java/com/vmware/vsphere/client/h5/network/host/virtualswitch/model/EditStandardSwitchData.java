package com.vmware.vsphere.client.h5.network.host.virtualswitch.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vsphere.client.h5.network.host.pnic.model.HostPnicDetailsData;
import com.vmware.vsphere.client.modules.api.network.HostNetworkCapability;

/*
 * Holds data for the initial edit switch dialog creation: data about physical nics
 * and about all proxy switch specs, in order to exclude used up pnics
 */
@QueryBinding("HostSystem")
public class EditStandardSwitchData extends IdentifiableQueryBinding {

   /**
    * Network capabilities of the same host the switches and pnics are read from.
    */
   @Property("HostSystem/hostNetworkCapability")
   public HostNetworkCapability hostNetworkCapability;

   /**
    * All proxy switches on the host; their specs show which pnics are already in use, so the
    * dialog can exclude them.
    */
   @Property("HostSystem/config/network/proxySwitch")
   public HostProxySwitch[] proxySwitches;

   /**
    * Teaming policy names the host reports in its capabilities.
    */
   @Property("HostSystem/config/capabilities/nicTeamingPolicy")
   public String[] nicTeamingPolicy;

   // holds all pnics details
   @NestedQueryBinding
   public HostPnicDetailsData hostPnicDetailsData;
}
