// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

public class VimVasaProviderInfo extends DataObject {
   public Provider provider;
   public StatePerArray[] arrayState;
   public static class Provider extends DataObject {
      public String url;
      public String name;
   }
   public static class StatePerArray extends DataObject {
      public int priority;
      public Boolean active;
   }
}
