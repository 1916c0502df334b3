/*
 * Wraps a single host NetworkConfig; DnsAndRoutingSpec nests this type.
 */
package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.vim.host.NetworkConfig;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class NetworkConfigSpec {
   public NetworkConfig config;
}
