/*
 * Bundles a port group name, a PortGroup.Specification and a virtual NIC name.
 */
package com.vmware.vsphere.client.modules.api.network;

import com.vmware.vim.binding.vim.host.PortGroup;

public class PortGroupEditSpec {
   public String portGroupName;
   public PortGroup.Specification spec;
   public String virtualNicName;
}
