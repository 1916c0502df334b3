// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.customization;

import com.vmware.vim.binding.vmodl.DynamicData;

public class IPSettings extends DynamicData {
   public IpGenerator ip;
   public String subnetMask;
   public String[] gateway;
   public IpV6AddressSpec ipV6Spec;
   public String[] dnsServerList;
   public String primaryWINS;
   public String secondaryWINS;

   public static class IpV6AddressSpec extends DynamicData {
      public IpV6Generator[] ip;
      public String[] gateway;
   }
}
