/*
 * Edit-dialog page state for binding a VMkernel adapter to a physical NIC: the port group
 * reference, the pinned physical NIC and an opaque network spec.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.model.edit;

import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class EditBindToPnicPageModel {

   public ManagedObjectReference portgroupRef;

   public String pinnedPnic;

   public VirtualNic.OpaqueNetworkSpec opaqueNetworkSpec;
}
