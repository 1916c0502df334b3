/*
 * Single-field wrapper around a host NetworkConfig.
 */
package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.vim.host.NetworkConfig;

public class PhysicalNicsReconfigureSpec {
   public NetworkConfig networkConfig;
}
