/*
 * Identifies a distributed switch by uuid and reference; the ghost flag starts false.
 */
package com.vmware.vsphere.client.modules.api.network;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ProxySwitchSpec {
   public String dvsUuid;
   public ManagedObjectReference dvsRef;
   public boolean isGhostProxySwitch = false;
}
