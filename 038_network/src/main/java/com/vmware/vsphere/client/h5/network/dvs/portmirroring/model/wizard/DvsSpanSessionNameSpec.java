/*
 * Data-object spec carrying a single session name, built on DataObjectImpl and marked as a DTO.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.wizard;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.data;

@Dto
@data
public class DvsSpanSessionNameSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public String name;
}
