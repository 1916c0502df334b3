/*
 * Holds a VM creation request in which parentType chooses folder or vApp placement. pool and spec
 * are required, while folder, host and podSelectionSpec are optional.
 */
package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.creates;
import com.vmware.vise.core.model.data;

/**
 * Bean which encapsulates the spec for creating VM (under folder or vApp).
 */
@data
@creates("VirtualMachine")
public class VmCreateSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public VmParentType parentType;

   public @optional
   ManagedObjectReference folder;

   public ManagedObjectReference pool;
   public @optional
   ManagedObjectReference host;

   /**
    * The same VmConfigSpec type that VmCloneSpec carries as vmSpec, but required here.
    */
   public VmConfigSpec spec;

   public @optional
   PodSelectionSpec podSelectionSpec;
}
