/*
 * Plain data object that carries a device ticket for a virtual machine: the ticket string, the
 * host, port and SSL thumbprint it came with, the VM's configuration path and its devices.
 */
package com.vmware.vsphere.client.vm.config;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vise.core.model.data;

@data
public class VmDeviceTicketInfo extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   
   public String vmPath;
   public String ticket;
   public String host;
   public int port;
   public String sslThumbprint;
   public VirtualDevice[] devices;
}
