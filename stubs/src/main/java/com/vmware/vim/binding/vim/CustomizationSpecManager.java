// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface CustomizationSpecManager extends ManagedObject {
   CustomizationSpecInfo[] getInfo();
   byte[] getEncryptionKey();
   boolean exists(String name);
   CustomizationSpecItem get(String name);
   void create(CustomizationSpecItem item);
   void overwrite(CustomizationSpecItem item);
   void delete(String name);
   void duplicate(String name, String newName);
   void rename(String name, String newName);
   String specItemToXml(CustomizationSpecItem item);
   CustomizationSpecItem xmlToSpecItem(String specItemXml);
   void checkResources(String guestId);
}
