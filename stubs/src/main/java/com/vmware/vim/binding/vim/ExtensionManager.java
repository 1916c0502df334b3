// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ExtensionManager extends ManagedObject {
   Extension[] getExtensionList();
   Extension findExtension(String extensionKey);
   void findExtension(String extensionKey, Future<Extension> result);
   void registerExtension(Extension extension, Future<Void> result);
   void updateExtension(Extension extension, Future<Void> result);
   public static class ExtensionDataUsage extends DataObject {
      public String key;
      public long size;
      public int numKeys;
   }
}
