// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile;

import com.vmware.vim.binding.vim.ExtendedDescription;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;

/**
 * Spec classes expose setters while ConfigInfo and Description hold plain fields; ConfigSpec adds
 * nothing to CreateSpec.
 */
public interface Profile extends ManagedObject {
   ConfigInfo getConfig();
   String getName();
   Description retrieveDescription();
   void destroy();
   void associateEntities(ManagedObjectReference[] entity);
   void dissociateEntities(ManagedObjectReference[] entity);
   ManagedObjectReference[] getEntity();
   String exportProfile();
   Calendar getCreatedTime();
   Calendar getModifiedTime();

   public static class ConfigInfo extends DynamicData {
      public String annotation;
   }

   public static class CreateSpec extends DynamicData {
      public String name;
      public String annotation;
      public Boolean enabled;

      public void setName(String name) {
         this.name = name;
      }

      public void setAnnotation(String annotation) {
         this.annotation = annotation;
      }

      public void setEnabled(Boolean enabled) {
         this.enabled = enabled;
      }
   }

   public static class ConfigSpec extends CreateSpec {
   }

   public static class Description extends DynamicData {
      public Section[] section;

      public static class Section extends DynamicData {
         public ExtendedDescription description;
         public LocalizableMessage[] message;
      }
   }
}
