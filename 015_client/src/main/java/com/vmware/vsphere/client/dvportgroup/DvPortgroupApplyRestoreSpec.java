/*
 * Data object wrapping a portgroup config spec; the mutation provider escapes its name and passes
 * it to the portgroup reconfigure call.
 */
package com.vmware.vsphere.client.dvportgroup;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vise.core.model.data;

@data
public class DvPortgroupApplyRestoreSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public DistributedVirtualPortgroup.ConfigSpec configSpec;
}
