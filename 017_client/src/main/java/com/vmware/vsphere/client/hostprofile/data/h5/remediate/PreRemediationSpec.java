/*
 * Request payload that lists the hosts to prepare before remediation.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class PreRemediationSpec {
   public ManagedObjectReference[] hosts;
}
