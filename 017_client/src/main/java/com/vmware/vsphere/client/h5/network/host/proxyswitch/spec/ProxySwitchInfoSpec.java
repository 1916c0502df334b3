/*
 * Identifies a proxy switch by its distributed switch reference and proxy switch key.
 */
package com.vmware.vsphere.client.h5.network.host.proxyswitch.spec;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Information about the proxy switch
 */
public class ProxySwitchInfoSpec {
   public ManagedObjectReference dvsRef;
   public String proxySwitchKey;
}
