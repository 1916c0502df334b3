/*
 * Data object reporting restore information for a portgroup: whether it was not found or differs
 * in type, a config spec difference, the current configuration, and a default port setting.
 */
package com.vmware.vsphere.client.dvportgroup;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vise.core.model.data;

@data
public class DvPortgroupRestoreInfoSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public boolean portGroupNotFound;
   public boolean typeDifference;
   public DistributedVirtualPortgroup.ConfigSpec configSpecDiff;
   public DistributedVirtualPortgroup.ConfigInfo currentConfig;
   public DistributedVirtualPort.Setting dvsDefaultPortConfig;
}
