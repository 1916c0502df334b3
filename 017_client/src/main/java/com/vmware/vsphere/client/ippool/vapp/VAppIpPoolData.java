/*
 * Carries IP pool results: presence flags for DHCP and address ranges, each false by default, and
 * IpPool objects keyed by string.
 */
package com.vmware.vsphere.client.ippool.vapp;

import com.vmware.vim.binding.vim.vApp.IpPool;
import com.vmware.vise.core.model.annotation.Dto;

import java.util.HashMap;
import java.util.Map;

@Dto
public class VAppIpPoolData {
   public boolean dhcpV4Present = false;
   public boolean dhcpV6Present = false;
   public boolean ipV4RangePresent = false;
   public boolean ipV6RangePresent = false;
   /**
    * Starts as an empty map, not null.
    */
   public Map<String, IpPool> ipPoolMap = new HashMap<>();
}
