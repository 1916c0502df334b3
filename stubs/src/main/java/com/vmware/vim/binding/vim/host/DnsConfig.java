// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class DnsConfig extends DataObject {
   private static final long serialVersionUID = 1L;

   public boolean dhcp;
   public String virtualNicDevice;
   public String hostName;
   public String domainName;
   public String[] address;
   public String[] searchDomain;
}
