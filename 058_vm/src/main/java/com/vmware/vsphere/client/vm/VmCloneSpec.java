/*
 * Carries the inputs for cloning a virtual machine: a reference to the source VM, the new name and
 * a vSphere CloneSpec. Several fields are optional: a target folder, a nested VmConfigSpec, the
 * check types to run and a storage DRS pod selection.
 */
package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec;
import com.vmware.vim.binding.vim.vm.CloneSpec;
import com.vmware.vim.binding.vim.vm.check.TestType;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.creates;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.validateReturns;

@data
@creates("VirtualMachine")
@validateReturns("com.vmware.vise.core.model.ValidationResult")
public class VmCloneSpec extends DataObjectImpl {

   /**
    * Declaring the version explicitly stops Java serialization from computing one from the class
    * shape.
    */
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference vm;
   public String name;
   public @optional
   ManagedObjectReference folder;
   public CloneSpec cloneSpec;

   public @optional
   VmConfigSpec vmSpec;
   public @optional
   TestType[] testsToRun;
   public @optional
   PodSelectionSpec podSelectionSpec;
}
