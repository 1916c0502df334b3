/*
 * Declares a query binding on HostSystem objects that fetches the host's RDMA devices and physical
 * NICs together, each array filled from its own path under the network configuration.
 */
package com.vmware.vsphere.client.h5.network.host.rdma.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.RdmaDevice;

/**
 * Binding class for rdma adapters query
 */
@QueryBinding("HostSystem")
public class RdmaAdaptersQueryBinding extends IdentifiableQueryBinding {

   @Property("HostSystem/config/network/rdmaDevice")
   public RdmaDevice[] rdmaDevices;

   @Property("HostSystem/config/network/pnic")
   public PhysicalNic[] pnics;
}
