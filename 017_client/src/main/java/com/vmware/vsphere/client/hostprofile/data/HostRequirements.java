/*
 * Pairs one host reference with the remediation requirements reported for it.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class HostRequirements {
   public ManagedObjectReference hostRef;
   public String[] remediationRequirements;
}
