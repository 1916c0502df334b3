/*
 * Holds a computed creation cost for one profile and size; cost is untyped, so readers must cast
 * it.
 */
package com.vmware.vsphere.client.vsan.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class VsanCreateCostData extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String profileId;
   public Object cost;
   public long size;

}
