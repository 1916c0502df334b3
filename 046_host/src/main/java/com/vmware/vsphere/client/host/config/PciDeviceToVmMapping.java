package com.vmware.vsphere.client.host.config;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * A PCI passthrough device of a host and the virtual machine that uses it.
 */
@data
public class PciDeviceToVmMapping extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   /**
    * The device's bus/slot/function id, as in the virtual device's backing.
    */
   public String bsfId;

   public String vmName;

   public ManagedObjectReference vmRef;
}
