// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sms.provider;

import com.vmware.vim.binding.vmodl.DataObject;

public class VasaProviderInfo extends ProviderInfo {
   public String namespace;
   public String status;
   public String vasaVersion;
   public String certificate;
   public VasaProviderInfo.RelatedStorageArray[] relatedStorageArray;
   public static class RelatedStorageArray extends DataObject {
      public String arrayId;
      public boolean active;
   }
   public enum VasaProviderStatus {
      online;
   }
}
