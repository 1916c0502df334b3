package com.vmware.vsphere.client.export;

import com.vmware.vise.core.model.data;

/**
 * This is our model representation of the supported export formats.
 */
@data
public enum ExportFormat {
	/**
	 * Only constant. RenderSpec defaults to it, and its name is passed as the report format.
	 */
	CSV;
}
