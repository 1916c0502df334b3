package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.optional;

/**
 * VM registration* specification.
 *   Poperty parentType - indicates the type of entity where the vm is going to be registered.
 *   VmParentType.folder - when it is a VM registration
 *   VmParentType.vapp - when it is a VM registration in vApp
 *
 */
public class VmRegistrationSpec {

   /**
    * folder for a plain registration, vapp for a registration inside a vApp.
    */
   public VmParentType parentType;
   public @optional ManagedObjectReference folder;

   public @optional ManagedObjectReference pool;
   public @optional ManagedObjectReference host;
   /**
    * Besides parentType, path is the only field without an optional marker.
    */
   public String path;
   public @optional String name;

   /* If this flag is set, the vm is going to be registered as a vm template */
   public @optional Boolean asTemplate;

}
