// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

public class ServiceDirectory {
   public static class ServiceEndpoint extends DataObject {
      public String key;
      public String instanceUuid;
      public String instanceName;
      public String protocol;
      public String url;
      public String sslThumbprint;
   }
   public enum ServiceProtocol {
      vimApi;
   }
}
