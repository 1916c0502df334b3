/*
 * Carries an array of LACP group specifications as a single data object, so a group set can travel
 * as one value.
 */
package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.core.model.data;

@data
public class LacpConfigSpec extends DataObjectImpl {
   
   /**
    * LACP groups
    */
   public VmwareDistributedVirtualSwitch.LacpGroupSpec[] groups;
   
   /**
    * Default serial id
    */
   private static final long serialVersionUID = 1L;
}
