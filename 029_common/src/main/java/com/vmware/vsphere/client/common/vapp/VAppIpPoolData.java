package com.vmware.vsphere.client.common.vapp;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vApp.IpPool;
import com.vmware.vise.core.model.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Structure describing the IP pools defined in a vApp. Contains
 * the dhcpV[4|6]Present & ipV[4|6]RangePresent flags that indicate
 * which types of IP-s a vApp uses. As well contains a map with all
 * the applicable IP pools.
 */
@data
public class VAppIpPoolData extends DataObjectImpl {
   /**
    * Changing this value makes instances serialized under the old value fail to deserialize.
    */
   private static final long serialVersionUID = 1L;

   /**
    * All four flags start false, so each kind stays absent until explicitly set.
    */
   public boolean dhcpV4Present = false;
   public boolean dhcpV6Present = false;
   public boolean ipV4RangePresent = false;
   public boolean ipV6RangePresent = false;
   // Map with the applicable IP pools for the vApp
   public Map<String, IpPool> ipPoolMap = new HashMap<String, IpPool>();
}
