// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface DatastoreNamespaceManager extends ManagedObject {
   String CreateDirectory(ManagedObjectReference datastore, String displayName, String policy);
   String CreateDirectory(ManagedObjectReference datastore, String displayName, String policy, Long size);
}
