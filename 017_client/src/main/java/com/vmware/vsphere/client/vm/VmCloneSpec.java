/*
 * Gathers parameters for cloning a VM: the source VM, the new name and a vim CloneSpec, with an
 * optional folder, extra VmConfigSpec, tests to run, datastore-cluster selection, cloud
 * credentials and password encryption.
 */
package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec;
import com.vmware.vim.binding.vim.vm.CloneSpec;
import com.vmware.vim.binding.vim.vm.check.TestType;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.vm.cloudpatch.CloudCredentials;
import com.vmware.vsphere.client.vm.customizations.VmCustomizationPasswordEncryptionSpec;

/**
 * Parameters for VM clone task.
 */
@Dto
public class VmCloneSpec {

   public ManagedObjectReference vm;
   public String name;
   /* Optional props: */
   public @optional ManagedObjectReference folder;

   public CloneSpec cloneSpec;
   /**
    * This client-side config is held apart from cloneSpec.
    */
   public @optional VmConfigSpec vmSpec;
   /**
    * Check test types to run; may be left null.
    */
   public @optional TestType[] testsToRun;
   public @optional PodSelectionSpec podSelectionSpec;
   public @optional CloudCredentials cloudCredentials;
   /**
    * Encryption specification.
    */
   public @optional VmCustomizationPasswordEncryptionSpec passwordEncryption;
}
