/*
 * Wraps a VMware distributed switch ConfigSpec together with an optional resource-management flag,
 * as a serializable data object without behavior.
 */
package com.vmware.vsphere.client.dvs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

@data
@Dto
public class DvsConfigSpec extends DataObjectImpl {
   public VmwareDistributedVirtualSwitch.ConfigSpec configSpec;

   /**
    * Optional flag to enable or disable resource management on the DVS.
    */
   @optional
   public Boolean enableResourceManagement;

   /**
    * Fixed at 1; changing it makes instances serialized under the old value fail to deserialize.
    */
   private static final long serialVersionUID = 1L;
}
