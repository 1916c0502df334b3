package com.vmware.vsphere.client.export;

import com.vmware.vise.core.model.data;

/**
 * Label specifying name and property for a column in the exported file
 */
@data(base = "Object")
public class LabelSpec {
	/**
	 * Column header text, with property naming the data property shown in that column.
	 */
	public String name;
	public String property;
}
