package com.vmware.vsphere.client.vm.migration;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.annotation.optional;
import com.vmware.vsphere.client.vm.check.CheckType;
import com.vmware.vsphere.client.vm.cloudpatch.CloudCredentials;

/**
 * Target location of a VM migration, together with the recommendations and cancel recommendations
 * for the target and optional migration settings.
 */
@Dto
public class LocationSpec {
   /**
    * The relocate spec object which contains target details for migration
    */
   public RelocateSpec relocateSpec;
   /**
    * The recommendations computed for the target object
    */
   @optional
   public String[] recommendations;
   /**
    * The cancel recommendatons computed for the target object
    */
   @optional
   public String[] cancelRecommendations;
   /**
    * Move priority while relocating the VM
    */
   @optional
   public VirtualMachine.MovePriority priority;
   /**
    * Tests to run as part of migration
    */
   @optional
   public CheckType[] testsToRun;

   /**
    * Cloud credentials for the migration
    */
   @optional
   public CloudCredentials cloudCredentials;
}
