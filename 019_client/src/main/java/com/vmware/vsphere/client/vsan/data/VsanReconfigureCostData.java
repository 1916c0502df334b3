/*
 * Holds one reconfiguration cost result; the untyped cost needs a cast, while the disk vSAN UUID
 * and VM path are optional.
 */
package com.vmware.vsphere.client.vsan.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.data;

@data
public class VsanReconfigureCostData extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public Object cost;
   @optional
   public String diskVsanUuid;
   @optional
   public String vmPath;
}
