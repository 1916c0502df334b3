package com.vmware.vsphere.client.cm;

import com.vmware.vise.vim.cloudvm.FirewallAddressRule;

/**
 * Container for all editable firewall settings. Dependent options should be handled
 * by server backend.
 */
public class ServerEditFirewallSpec {
   /**
    * The rules firewall will be set to.
    */
   public FirewallAddressRule[] rules;
}
