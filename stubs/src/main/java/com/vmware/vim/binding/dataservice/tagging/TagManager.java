// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.dataservice.tagging;

import java.net.URI;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/** The tag categories and tags of a manager server, and the objects (by their URIs) they are attached to. */
public interface TagManager extends ManagedObject {
   ManagedObjectReference createCategory(CategoryInfo info);

   void updateCategory(ManagedObjectReference category, CategoryInfo info);

   void deleteCategory(ManagedObjectReference category);

   ManagedObjectReference createTag(ManagedObjectReference category, TagInfo info);

   void updateTag(ManagedObjectReference tag, TagInfo info);

   void deleteTag(ManagedObjectReference tag);

   AttachTagsResult[] attachTags(ManagedObjectReference[] tags, URI[] objects);

   DetachTagsResult[] detachTags(ManagedObjectReference[] tags, URI[] objects);

   ManagedObjectReference[] queryCategories();

   CategoryInfo queryCategoryInfo(ManagedObjectReference category);

   /** @return the tags of the category */
   ManagedObjectReference[] queryTags(ManagedObjectReference category);

   TagInfo queryTagInfo(ManagedObjectReference tag);

   /** @return the objects (by their URIs) the tag is attached to */
   URI[] queryAttachedObjects(ManagedObjectReference tag);

   public static class AttachTagsResult extends DynamicData {
      public Exception error;
      public Exception getError() {
         return error;
      }
   }
   public static class DetachTagsResult extends DynamicData {
      public Exception error;
      public Exception getError() {
         return error;
      }
   }
}
