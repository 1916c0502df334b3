// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.rbd;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import java.util.Calendar;

public interface ScriptBundle extends ManagedObject {
   ScriptBundle.ScriptBundleMetadata getMetadata();
   ScriptBundle.ScriptBundleConfig getConfig();
   Calendar getCreatedTime();
   Calendar getModifiedTime();
   boolean isEditable();
   void associateEntities(ManagedObjectReference[] entities);
   public static class ScriptBundleConfig extends DataObject {
      public String[] scripts;
      public String[] getScripts() {
         return scripts;
      }
   }
   public static class ScriptBundleMetadata extends DataObject {
      public String name;
      public String getName() {
         return name;
      }
   }
}
