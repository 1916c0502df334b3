/*
 * Carries the lockdown mode to set, as a string, together with an array of exception user names.
 */
package com.vmware.vsphere.client.host.config;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Lockdown mode spec
 */
@data
public class HostLockdownModeUpdateSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public String lockdownMode;
   public String[] exceptionUsers;
}
