/*
 * Binds, for a single host, references to its network, virtual NIC and vSAN managers along with
 * its netstack and route settings, each through an annotated path on the host object.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.IpRouteConfig;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The DataObject provides data for the
 * host config manager linked to the host DO for a single host
 *
 */
@QueryBinding("HostSystem")
public class DvpgHostConfigManagerData extends IdentifiableQueryBinding {
   /**
    * The three manager fields hold references only, not the managers' own data.
    */
   @Property("HostSystem/configManager/networkSystem")
   public ManagedObjectReference networkSystemRef;

   @Property("HostSystem/configManager/virtualNicManager")
   public ManagedObjectReference vnicManagerRef;

   @Property("HostSystem/configManager/vsanSystem")
   public ManagedObjectReference vsanSystemRef;

   /**
    * As a primitive it defaults to false, so an unset value looks the same as a host without
    * multi-netstack support.
    */
   @Property("HostSystem/capability/multipleNetworkStackInstanceSupported")
   public boolean multipleNetworkStackInstanceSupported;

   /**
    * One entry for each netstack instance in the host's network config.
    */
   @Property("HostSystem/config/network/netStackInstance")
   public NetStackInstance[] netStackInstances;

   /**
    * Host-wide route configuration, held apart from the per-netstack entries above.
    */
   @Property("HostSystem/config/network/ipRouteConfig")
   public IpRouteConfig hostRouteConfig;
}
