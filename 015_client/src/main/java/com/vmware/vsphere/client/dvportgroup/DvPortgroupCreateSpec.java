/*
 * Data object pairing a target switch reference with a portgroup config spec; the mutation
 * provider's add resolves the switch and submits the spec as a one-element list.
 */
package com.vmware.vsphere.client.dvportgroup;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class DvPortgroupCreateSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public ManagedObjectReference switchRef;
   public DistributedVirtualPortgroup.ConfigSpec configSpec;
}
