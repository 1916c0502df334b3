package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Model for the DNS & Routing section of the Edit TCP/IP Network Settings Wizard.
 * It contains data that is required for reconfiguring a physical host with new
 * DNS & Routing configuration.
 */
@data
public class DnsAndRoutingSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   /**
    * Each section is held in its own spec object, and any of them stays null unless set.
    */
   public NetworkConfigSpec networkConfigSpec;
   public DnsSpec dnsSpec;
   public RoutingSpec routingSpec;
}
