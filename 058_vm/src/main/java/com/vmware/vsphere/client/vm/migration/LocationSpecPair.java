package com.vmware.vsphere.client.vm.migration;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Pairs a virtual machine with the parameters for migrating it.
 *
 * @see LocationSpec
 */
@data
public class LocationSpecPair {

   public ManagedObjectReference entity;
   public LocationSpec spec;

}
