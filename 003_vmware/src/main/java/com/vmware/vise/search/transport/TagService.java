package com.vmware.vise.search.transport;

import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;

/**
 * The tag categories and tags of a manager server, and their attachment to
 * objects.
 */
public interface TagService {

   /**
    * @return the reference of the new category
    */
   ManagedObjectReference createCategory(CategoryInfo info) throws QueryServiceException;

   void updateCategory(ManagedObjectReference category, CategoryInfo info)
         throws QueryServiceException;

   void deleteCategory(ManagedObjectReference category) throws QueryServiceException;

   /**
    * @return the reference of the new tag
    */
   ManagedObjectReference createTag(ManagedObjectReference category, TagInfo info)
         throws QueryServiceException;

   void updateTag(ManagedObjectReference tag, TagInfo info) throws QueryServiceException;

   void deleteTag(ManagedObjectReference tag) throws QueryServiceException;

   /**
    * Attaches the tags to the objects (by their URIs).
    */
   TagManager.AttachTagsResult[] attachTags(ManagedObjectReference[] tags, URI[] objects)
         throws QueryServiceException;

   /**
    * Detaches the tags from the objects (by their URIs).
    */
   TagManager.DetachTagsResult[] detachTags(ManagedObjectReference[] tags, URI[] objects)
         throws QueryServiceException;

   /**
    * @return the categories of the server
    */
   ManagedObjectReference[] getCategories() throws QueryServiceException;

   CategoryInfo getCategoryInfo(ManagedObjectReference category) throws QueryServiceException;

   /**
    * @return the tags of the category
    */
   ManagedObjectReference[] getTags(ManagedObjectReference category) throws QueryServiceException;

   TagInfo getTagInfo(ManagedObjectReference tag) throws QueryServiceException;

   /**
    * @return the objects (by their URIs) the tag is attached to
    */
   URI[] getAttachedObjects(ManagedObjectReference tag) throws QueryServiceException;
}
