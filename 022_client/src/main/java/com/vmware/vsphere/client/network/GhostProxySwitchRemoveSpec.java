/*
 * Carries a single distributed switch UUID string as the input of a ghost proxy switch removal
 * request.
 */
package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.data;

@data
@Dto
public class GhostProxySwitchRemoveSpec extends DataObjectImpl {

   public String dvsUuid;

   private static final long serialVersionUID = 1L;

}
