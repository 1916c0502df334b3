/*
 * Data transfer object listing references to the managed entities that a move acts on.
 */
package com.vmware.vsphere.client.h5.network;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class MoveNetworkSpec {
   public ManagedObjectReference[] entities;
}
