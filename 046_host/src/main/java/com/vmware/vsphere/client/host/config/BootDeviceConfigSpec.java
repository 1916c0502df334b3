/*
 * Carries the chosen boot device key, whether to reboot after applying it, and the reason text for
 * that reboot.
 */
package com.vmware.vsphere.client.host.config;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Boot device configuration spec
 */
@data
public class BootDeviceConfigSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public Boolean rebootAfterApply;
   public String bootDeviceKey;
   public String rebootReason;
}
