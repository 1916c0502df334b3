package com.vmware.vsphere.client.storage.iofilters.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The model object, containing information about Host for IO Filter purpose.
 * This object is returned by {@link IoFilterPropertyProvider}.
 * A {@link HostFilterData} object is related to exactly one Host.
 */
public class HostFilterData {

   /**
    * Reference to the Host
    */
   public ManagedObjectReference hostReference;

   /**
    * Name of the Host
    */
   public String hostName;

   /**
    * Array of issues reported for the corresponding IO Filter on this
    * specific Host.
    */
   public Exception[] issues;

   /**
    * Array of vms that use the corresponding IO Filter on this specific Host
    */
   public VmData[] ioFilterVms;

   /**
    * Array of all vms registered on this specific Host
    */
   public VmData[] hostVms;

}
