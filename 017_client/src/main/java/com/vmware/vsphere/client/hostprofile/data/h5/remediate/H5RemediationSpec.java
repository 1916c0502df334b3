/*
 * Remediation request listing target hosts and a reboot flag, with no profile reference.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class H5RemediationSpec {
   public ManagedObjectReference[] hostRefs;
   public boolean rebootHosts;
}
