/*
 * Carries the host references handed unchanged to the rectify call.
 */
package com.vmware.vsphere.client.h5.network.dvs.summary.spec;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DvsRectifyOutOfSyncHostSpec {
	public ManagedObjectReference[] hosts;
}
