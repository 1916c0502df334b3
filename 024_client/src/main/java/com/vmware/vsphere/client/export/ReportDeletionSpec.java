package com.vmware.vsphere.client.export;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Reference representation of a temporary report object
 * on the server
 */
@data
public class ReportDeletionSpec extends DataObjectImpl {
	private static final long serialVersionUID = 1L;

	/**
	 * Must match the id part of the URI given to remove, or nothing is deleted.
	 */
	public String reportObjectRef;
}
