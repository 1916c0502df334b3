/*
 * Remediation request naming a host profile, its target hosts, and whether hosts may be rebooted.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class H5Remediation60Spec {
   public ManagedObjectReference hostProfileRef;
   public ManagedObjectReference[] hostRefs;
   public boolean rebootHosts;
}
