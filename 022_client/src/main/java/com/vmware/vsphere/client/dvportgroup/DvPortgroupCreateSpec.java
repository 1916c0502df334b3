/*
 * Carries the inputs for creating a distributed virtual portgroup, a portgroup ConfigSpec and a
 * switch managed object reference, as public fields with no logic.
 */
package com.vmware.vsphere.client.dvportgroup;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.data;

/**
 * Distributed Virtual Portgroup Create Spec
 */
@data
@Dto
public class DvPortgroupCreateSpec extends DataObjectImpl {

   public DistributedVirtualPortgroup.ConfigSpec configSpec;

   /**
    * Plain field; nothing in this class checks that it is set.
    */
   public ManagedObjectReference switchRef;

   private static final long serialVersionUID = 1L;

}
