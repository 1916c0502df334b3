// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class BmcInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   public String manufacturer;
   public String bmcVersion;
   public String ipmiVersion;
   public String ipv4Address;
   public String ipv4Gateway;
   public String ipv4Subnet;
   public String[] ipv6Addresses;
   public String macAddress;
}
