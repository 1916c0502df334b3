// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DataObject;

public class Domains extends DataObject {
   public String systemDomainName;
   public String localOSDomainName;
   public ExternalDomain[] externalDomains;
}
