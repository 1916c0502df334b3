// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sms.provider;

import com.vmware.vim.binding.vmodl.DataObject;

public class VasaProviderSpec extends DataObject {
   public String name;
   public String url;
   public String username;
   public String password;
   public String certificate;
}
