package com.vmware.vsphere.client.vmui.provisioning;

import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.vm.impl.CompatibilityResult;

/**
 *
 * Encapsulates the result of the compute resource compatibility checks and logic executed by the
 * ComputeResourceCompatibilityValidator class.
 *
 */
public class ComputeResourceCompatibilityResult extends CompatibilityResult {

   /**
    * For host and cluster targets this is their root pool's provider. For resource pools and vApps
    * it is the target itself.
    */
   public ManagedObjectReference resourcePool;

   public ResourcePool.RuntimeInfo rpRuntime;

   public ManagedObjectReference networkFilterObject;

   /**
    * True if the selected resource pool is inside a vApp.
    */
   public boolean isInVapp;

   public ManagedObjectReference owner;

   /**
    * The cluster if there are hosts spanning multiple fault domains configured inside it.
    * Otherwise null.
    */
   public ManagedObjectReference vsanMultipleFaultDomainConfiguredCluster;

   /**
    * Set only for resource pool targets.
    */
   public String rpName;

   /**
    * Set only when just the host checks are run.
    */
   public String vsanFaultDomainName;

}
