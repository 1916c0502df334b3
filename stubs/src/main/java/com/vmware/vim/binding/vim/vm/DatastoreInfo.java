// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.DynamicData;

public class DatastoreInfo extends DynamicData {
   public String name;
   public Datastore.Summary datastore;
   public Datastore.Capability capability;
   public String mode;
   public String vStorageSupport;
   public Datastore.Summary getDatastore() {
      return datastore;
   }
}
