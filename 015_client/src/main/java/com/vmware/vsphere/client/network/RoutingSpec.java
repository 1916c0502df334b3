package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.IpRouteConfig;
import com.vmware.vise.core.model.data;

/**
 * Contains a IpRouteConfig objects with the modified options in the UI for the Routing.
 */
@data
public class RoutingSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   /**
    * Host routing lives here; service console routing sits in its own field below and is kept
    * separate.
    */
   public IpRouteConfig ipRouteConfig;
   // Default and static routing settings of service console nic are deprecated.
   // Use this object to represent service console default and static routing settings.
   public IpRouteConfig consoleIpRouteConfig;
}
