package com.vmware.vsphere.client.storage.iofilters.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The model object, containing information about a virtual machine.
 * This object is returned by {@link IoFilterPropertyProvider} 
 * as part of the {@link HostFilterData} object
 */
public class VmData {

   /**
    * Reference to the virtual machine
    */
   public ManagedObjectReference vmReference;

   /**
    * Name of the virtual machine
    */
   public String vmName;
}
