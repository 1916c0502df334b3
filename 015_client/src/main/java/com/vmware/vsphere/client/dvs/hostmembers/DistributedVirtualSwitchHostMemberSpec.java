/*
 * Data object carried as the value of the host member property: the host's member status and an
 * optional status detail.
 */
package com.vmware.vsphere.client.dvs.hostmembers;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

/**
 * The DVS host member specification.
 *
 */
@data
public class DistributedVirtualSwitchHostMemberSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String status;

   @optional
   public String statusDetail;
}
