/*
 * Rendering settings for an export: format, CSV unless set, and column labels.
 */
package com.vmware.vsphere.client.export;

import com.vmware.vise.core.model.data;

@data(base = "Object")
public class RenderSpec {
	public ExportFormat format = ExportFormat.CSV;
	public LabelSpec[] labels;
}
