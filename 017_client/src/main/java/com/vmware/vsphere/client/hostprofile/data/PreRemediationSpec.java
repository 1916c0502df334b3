/*
 * Lists hosts to prepare for remediation, with their host customizations as untyped objects.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class PreRemediationSpec {
   public ManagedObjectReference[] hosts;
   public Object[] hostCustomizations;
}
