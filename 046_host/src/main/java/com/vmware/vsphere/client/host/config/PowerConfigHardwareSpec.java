/*
 * Carries the key of the power policy to select; a primitive int, so an unset key reads as 0.
 */
package com.vmware.vsphere.client.host.config;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Power config hardware spec
 */
@data
public class PowerConfigHardwareSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public int policyKey;
}
