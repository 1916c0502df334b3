/*
 * Declares a query binding on HostSystem objects whose one field receives the host's array of RDMA
 * devices, taken from the network configuration path in its annotation.
 */
package com.vmware.vsphere.client.h5.network.host.rdma.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.RdmaDevice;

/**
 * Binding class for rdma adapter properties query
 */
@QueryBinding("HostSystem")
public class RdmaAdapterDetailsQueryBinding extends IdentifiableQueryBinding {

   @Property("HostSystem/config/network/rdmaDevice")
   public RdmaDevice[] rdmaDevices;
}
