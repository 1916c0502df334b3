package com.vmware.vsphere.client.export;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.creates;
import com.vmware.vise.core.model.data;
import com.vmware.vise.data.ResourceSpec;

/**
 * This is our model representation of an export (to a report).
 * The spec contains information for the data to be exported, and 
 * the rendering specification.
 */
@data
@creates("vsphere:Report")
public class ExportSpec extends DataObjectImpl {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Selects the data to export. It becomes the single query's resource spec.
	 */
	public ResourceSpec resourceSpec;
	
	/**
	 * Its subtype decides which report definition and data source are used.
	 */
	public RenderSpec renderSpec;
}
