// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class SgxInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   public SgxRegistrationInfo registrationInfo;
}
