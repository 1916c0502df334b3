/*
 * Carries no fields; its annotations tie this data object to the HostSystem property
 * summary.managementServerIp.
 */
package com.vmware.vsphere.client.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.updates;

@data
@updates(type = "HostSystem", property = "summary.managementServerIp")
public class HostDisassociateSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

}
