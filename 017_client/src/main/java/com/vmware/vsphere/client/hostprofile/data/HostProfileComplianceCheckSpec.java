/*
 * Request naming the one host profile whose compliance is checked.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class HostProfileComplianceCheckSpec {
   public ManagedObjectReference hostProfile;
}
