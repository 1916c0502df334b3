package com.vmware.vsphere.client.vmui.provisioning;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.optional;
import com.vmware.vsphere.client.vm.VmProvisioningType;
import com.vmware.vsphere.client.vm.cloudpatch.CloudCredentials;
import com.vmware.vsphere.client.vm.impl.CompatibilityResult;

/**
 *
 * Class provided as input to compute resource compatibility validator. It contains different
 * properties which are used to check if the selected resource pool or host is a valid compute
 * resource for provisioning a VM.
 *
 */
public class ComputeResourceCompatibilityCheckSpec extends CompatibilityResult {

   /**
    * The cluster, host, resource pool or vApp being checked. It must be non-null.
    */
   public ManagedObjectReference targetRef;

   public ManagedObjectReference folderRef;

   /**
    * Decides the required privileges and the parent type, and is copied into the clone spec.
    */
   public VmProvisioningType vmProvisioningType;

   /**
    * vmName, folderRef and cloudCredentials are only copied into the clone spec.
    */
   public String vmName;

   /**
    * If true and the target is a host, the validator will only check whether the selected host
    * is available.
    */
   public boolean runOnlyHostSystemChecks;

   /**
    * If true, targets that are not clusters, hosts or resource pools (e.g. vApps) are rejected
    * instead of being checked.
    */
   public boolean doNotRunCloneValidationAndVAppCheck;

   public @optional CloudCredentials cloudCredentials;
}
