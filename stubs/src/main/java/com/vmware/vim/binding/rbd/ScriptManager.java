// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.rbd;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface ScriptManager extends ManagedObject {
   void removeScriptBundle(String name);
   ManagedObjectReference[] retrieveScriptBundleList();
   String[] validateScriptBundle(String encodedContent);
   ManagedObjectReference createScriptBundle(ScriptBundle.ScriptBundleMetadata scriptBundleMetadata, ScriptBundle.ScriptBundleConfig scriptBundleConfig);
}
