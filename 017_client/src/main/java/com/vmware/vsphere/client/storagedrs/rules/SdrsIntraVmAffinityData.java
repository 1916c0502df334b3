/*
 * Pairs a VM reference and its name with that VM's intra-VM affinity setting.
 */
package com.vmware.vsphere.client.storagedrs.rules;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class SdrsIntraVmAffinityData {
   public ManagedObjectReference vmSor;
   public String vmName;
   public IntraVmAffinity intraVmAffinity;
}
