/*
 * Describes registering a VM found at a path. Only parentType and path are required; folder, pool,
 * host, name and asTemplate are all @optional.
 */
package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.creates;
import com.vmware.vise.core.model.data;

@data
@creates("VirtualMachine")
public class VmRegistrationSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public VmParentType parentType;

   public @optional
   ManagedObjectReference folder;

   public @optional
   ManagedObjectReference pool;
   public @optional
   ManagedObjectReference host;

   public String path;

   public @optional
   String name;

   /**
    * A boxed Boolean, so it can stay null when not set, unlike a primitive flag.
    */
   public @optional
   Boolean asTemplate;
}
