// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.encryption;

import com.vmware.vim.binding.vmodl.DataObject;

public class KmipServerInfo extends DataObject {
   public String address;
   public String name;
   public int port;
}
