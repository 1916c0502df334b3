/*
 * Command input for changing routes on a host: the network system to call, the NetStackInstance
 * the change targets, and the IpRouteConfig holding the new settings.
 */
package com.vmware.vsphere.client.network.host.api.spec;

import com.vmware.vim.binding.vim.host.IpRouteConfig;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

public class UpdateHostRoutingCommandSpec extends BaseCommandSpec {

   public ManagedObjectReference networkSystemRef;
   public NetStackInstance netStackInstance;
   public IpRouteConfig ipRouteConfig;

}
