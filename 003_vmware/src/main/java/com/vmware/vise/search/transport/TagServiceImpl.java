/*
 * Maps each method of the tag service onto one call of a single tag manager. Every public method
 * wraps its call in a lambda and hands it to call with a short action phrase. call returns the
 * manager's result or turns any failure into a QueryServiceException. The class keeps no state
 * besides the manager and checks no arguments, so nulls and empty arrays reach the manager as
 * given.
 */
package com.vmware.vise.search.transport;

import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.util.concurrent.Callable;

/**
 * The tag service of a manager server, through the server's tag manager; a
 * failed call of the tag manager is a {@link QueryServiceException} with the
 * manager's fault as its cause.
 */
public class TagServiceImpl implements TagService {
   /**
    * The manager every call goes to. The constructor sets it once and does not check it for null,
    * so a null manager fails only at the first call, as a QueryServiceException with a
    * NullPointerException as its cause.
    */
   private final TagManager _tagManager;

   public TagServiceImpl(TagManager tagManager) {
      _tagManager = tagManager;
   }

   @Override
   public ManagedObjectReference createCategory(CategoryInfo info) throws QueryServiceException {
      // The phrase becomes the middle of the error message, so a failure here reads "Cannot create
      // the category: " followed by the fault's message.
      return call("create the category", () -> _tagManager.createCategory(info));
   }

   @Override
   public void updateCategory(ManagedObjectReference category, CategoryInfo info)
         throws QueryServiceException {
      // Void calls return null so that the lambda is a Callable and gets the same wrapping as the
      // calls with a value; the null is dropped.
      call("update the category", () -> {
         _tagManager.updateCategory(category, info);
         return null;
      });
   }

   @Override
   public void deleteCategory(ManagedObjectReference category) throws QueryServiceException {
      call("delete the category", () -> {
         _tagManager.deleteCategory(category);
         return null;
      });
   }

   @Override
   public ManagedObjectReference createTag(ManagedObjectReference category, TagInfo info)
         throws QueryServiceException {
      return call("create the tag", () -> _tagManager.createTag(category, info));
   }

   @Override
   public void updateTag(ManagedObjectReference tag, TagInfo info) throws QueryServiceException {
      call("update the tag", () -> {
         _tagManager.updateTag(tag, info);
         return null;
      });
   }

   @Override
   public void deleteTag(ManagedObjectReference tag) throws QueryServiceException {
      call("delete the tag", () -> {
         _tagManager.deleteTag(tag);
         return null;
      });
   }

   @Override
   public TagManager.AttachTagsResult[] attachTags(ManagedObjectReference[] tags, URI[] objects)
         throws QueryServiceException {
      // The manager's result array is returned as it comes, with no check of its length against
      // the tags or the objects.
      return call("attach the tags", () -> _tagManager.attachTags(tags, objects));
   }

   @Override
   public TagManager.DetachTagsResult[] detachTags(ManagedObjectReference[] tags, URI[] objects)
         throws QueryServiceException {
      return call("detach the tags", () -> _tagManager.detachTags(tags, objects));
   }

   @Override
   public ManagedObjectReference[] getCategories() throws QueryServiceException {
      return call("read the categories", () -> _tagManager.queryCategories());
   }

   @Override
   public CategoryInfo getCategoryInfo(ManagedObjectReference category) throws QueryServiceException {
      return call("read the category", () -> _tagManager.queryCategoryInfo(category));
   }

   @Override
   public ManagedObjectReference[] getTags(ManagedObjectReference category) throws QueryServiceException {
      return call("read the tags of the category", () -> _tagManager.queryTags(category));
   }

   @Override
   public TagInfo getTagInfo(ManagedObjectReference tag) throws QueryServiceException {
      return call("read the tag", () -> _tagManager.queryTagInfo(tag));
   }

   @Override
   public URI[] getAttachedObjects(ManagedObjectReference tag) throws QueryServiceException {
      return call("read the objects of the tag", () -> _tagManager.queryAttachedObjects(tag));
   }

   private static <T> T call(String what, Callable<T> call) throws QueryServiceException {
      try {
         return call.call();
      } catch (Exception e) {
         // Catching Exception also wraps runtime exceptions, but not Errors. A fault with no
         // message gives a text that ends in "null", for example "Cannot read the tag: null".
         throw new QueryServiceException("Cannot " + what + ": " + e.getMessage(), e);
      }
   }
}
