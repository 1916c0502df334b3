// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

public class HostServiceTicket extends DataObject {
   public String service;
   public String host;
   public Integer port;
   public String sslThumbprint;
}
