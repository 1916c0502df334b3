/*
 * Plain data holder pairing two vSphere managed object references in public, unvalidated fields.
 */
package com.vmware.vsphere.client.libraryItem.versioning.spec;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class CheckoutTemplateComputeResourceSpec {
	public ManagedObjectReference vmRef;
	public ManagedObjectReference targetRef;
}
