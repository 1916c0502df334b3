package com.vmware.vsphere.client.h5.network.host.vnic.model.edit;

import com.vmware.vim.binding.vim.host.VirtualNic;

/**
 * Both fields stay null when the vnic has no spec.
 */
public class EditBindToPnicPageModel {

   /**
    * The physical nic the vnic is pinned to.
    */
   public String pinnedPnic;

   /**
    * Encapsulates information of opaque network.
    */
   public VirtualNic.OpaqueNetworkSpec opaqueNetworkSpec;

}
