package com.vmware.vsphere.client.vapp;

import com.vmware.vim.binding.vim.ResourceConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.optional;

/**
 * vApp create specification. Contains the handle to the parent RP entity.
 */
public class VAppCreateSpec {

   public String name;
   /**
    * Only folder is marked optional; name, resourcePool and resourceConfigSpec have no such
    * marker.
    */
   public @optional ManagedObjectReference folder;
   public ManagedObjectReference resourcePool;
   public ResourceConfigSpec resourceConfigSpec;

}
