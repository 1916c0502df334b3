package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * VmCreateSpec - data for creating VM
 * parentType
         The type of entity where the vm is going to be created (folder/vApp)
 * folder
         optional folder
 * pool, host
         reference to respective entities; host is optional
 * spec
         configuration of the VM to be created
 */
@Dto
public class VmCreateSpec {

   public VmParentType parentType;
   /* Optional props: */
   public @optional ManagedObjectReference folder;

   /**
    * pool comes after the optional-props comment but is not marked optional; the class doc treats
    * it as required.
    */
   public ManagedObjectReference pool;
   public @optional ManagedObjectReference host;
   public VmConfigSpec spec;
   /**
    * Separate from any podSelectionSpec inside spec; nothing here reconciles the two.
    */
   public @optional PodSelectionSpec podSelectionSpec;

}
