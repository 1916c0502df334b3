/*
 * Defines string constants naming configuration keys, such as two URL keys and a
 * development-environment flag.
 */
package com.vmware.vsphere.common.constants;

public class ConfigKeyConstants {
	
	public static final String SCA_URL = "sca.url";
	public static final String CELL_UUID = "cell.uuid";
	public static final String LS_URL = "ls.url";
	public static final String IS_DEV_ENV = "dev.env";
}
