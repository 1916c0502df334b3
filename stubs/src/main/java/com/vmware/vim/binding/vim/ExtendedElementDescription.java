// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.KeyAnyValue;

public class ExtendedElementDescription extends ElementDescription {
   public String messageCatalogKeyPrefix;
   public KeyAnyValue[] messageArg;
   public ExtendedElementDescription() {
   }
   public ExtendedElementDescription(String key, String label, String summary, String messageCatalogKeyPrefix, KeyAnyValue[] messageArg) {
      this.key = key;
      this.label = label;
      this.summary = summary;
      this.messageCatalogKeyPrefix = messageCatalogKeyPrefix;
      this.messageArg = messageArg;
   }
   public String getMessageCatalogKeyPrefix() {
      return messageCatalogKeyPrefix;
   }
}
