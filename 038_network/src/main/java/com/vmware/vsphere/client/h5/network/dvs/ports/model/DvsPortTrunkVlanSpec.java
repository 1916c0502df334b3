/*
 * Data-object spec that holds a trunk VLAN selection as one numeric-ranges string, marked as a
 * DTO.
 */
package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsPortTrunkVlanSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public String numericRanges;
}
