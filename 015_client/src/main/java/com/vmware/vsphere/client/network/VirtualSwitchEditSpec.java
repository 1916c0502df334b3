/*
 * Names a host virtual switch and carries the specification to apply to it.
 */
package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vise.core.model.data;

/**
 * Holds parameters for editing virtual switch.
 */
@data
public class VirtualSwitchEditSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public String virtualSwitchName;
   public VirtualSwitch.Specification spec;
}
