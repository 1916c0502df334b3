/*
 * Request payload that names a host profile and the hosts to precheck against it.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class H5PrecheckRemediation60Spec {
   public ManagedObjectReference hostProfileRef;
   public ManagedObjectReference[] hostRefs;
}
