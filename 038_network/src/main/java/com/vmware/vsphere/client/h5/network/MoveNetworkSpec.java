/*
 * Data object, serialisable through its DataObjectImpl base, whose only state is a public array of
 * managed object references named entities.
 */
package com.vmware.vsphere.client.h5.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Spec holding the networks to be moved.
 */
@Dto
public class MoveNetworkSpec extends DataObjectImpl {
   
   private static final long serialVersionUID = 1L;
   
   public ManagedObjectReference[] entities;
}
