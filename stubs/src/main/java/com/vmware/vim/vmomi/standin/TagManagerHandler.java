// Stands in for the manager server and the maker's other remote services: the tagging of a manager server.
package com.vmware.vim.vmomi.standin;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

/**
 * The tag manager of a server: its categories and tags are created, changed and deleted in memory (one
 * set per server guid; references {@code InventoryServiceCategory:category-N} and
 * {@code InventoryServiceTag:tag-N}), deleting a category deletes its tags, and tags are attached to and
 * detached from objects by their URIs, with one result per tag and object. A reference that names no
 * category or tag of the server is answered with {@link ManagedObjectNotFound} (in an attach or detach,
 * as the error of that result), as is attaching a second tag of a category of single cardinality to an
 * object ({@link InvalidArgument}). The queries answer the categories, a category's info and tags, a tag's
 * info and the objects it is attached to. Every call is journaled; other methods behave as on any stub.
 */
class TagManagerHandler extends StubHandler {

   private static final Map<String, Tagging> SERVERS = new ConcurrentHashMap<>();

   /** The categories and tags of one server. */
   private static final class Tagging {
      final AtomicInteger count = new AtomicInteger();
      final Map<String, CategoryInfo> categories = new ConcurrentHashMap<>();
      final Map<String, TagInfo> tags = new ConcurrentHashMap<>();
      final Map<String, String> categoryOfTag = new ConcurrentHashMap<>();
      final Map<String, Set<URI>> attached = new ConcurrentHashMap<>();
   }

   TagManagerHandler(StandInClient client, ManagedObjectReference ref) {
      super(client, ref);
   }

   @Override
   Object answer(Method method, Object[] args, Type resultType) throws Exception {
      Tagging tagging = SERVERS.computeIfAbsent(serverGuid(), guid -> new Tagging());
      Object result;
      synchronized (tagging) {
         try {
            result = call(tagging, method.getName(), args);
         } catch (MethodFault fault) {
            client.inventory().journal(ref, method.getName(), args, fault);
            throw fault;
         }
      }
      if (result == this) {
         return super.answer(method, args, resultType);
      }
      client.inventory().journal(ref, method.getName(), args, result);
      return result;
   }

   /** @return the answer, this handler for a method that is not the tag manager's own */
   private Object call(Tagging tagging, String name, Object[] args) {
      switch (name) {
         case "createCategory":
            return add(tagging, "InventoryServiceCategory", "category-", tagging.categories, (CategoryInfo) args[0]);
         case "updateCategory":
            tagging.categories.put(find(tagging.categories, args[0]), (CategoryInfo) args[1]);
            return null;
         case "deleteCategory":
            String category = find(tagging.categories, args[0]);
            tagging.categories.remove(category);
            new ArrayList<>(tagging.categoryOfTag.keySet()).stream()
                  .filter(tag -> category.equals(tagging.categoryOfTag.get(tag))).forEach(tag -> delete(tagging, tag));
            return null;
         case "createTag":
            String parent = find(tagging.categories, args[0]);
            ManagedObjectReference tag = add(tagging, "InventoryServiceTag", "tag-", tagging.tags, (TagInfo) args[1]);
            tagging.categoryOfTag.put(tag.getValue(), parent);
            return tag;
         case "updateTag":
            tagging.tags.put(find(tagging.tags, args[0]), (TagInfo) args[1]);
            return null;
         case "deleteTag":
            delete(tagging, find(tagging.tags, args[0]));
            return null;
         case "attachTags":
            List<TagManager.AttachTagsResult> attached = new ArrayList<>();
            for (ManagedObjectReference tagRef : (ManagedObjectReference[]) args[0]) {
               for (URI object : (URI[]) args[1]) {
                  TagManager.AttachTagsResult result = new TagManager.AttachTagsResult();
                  result.error = attach(tagging, tagRef, object);
                  attached.add(result);
               }
            }
            return attached.toArray(new TagManager.AttachTagsResult[0]);
         case "detachTags":
            List<TagManager.DetachTagsResult> detached = new ArrayList<>();
            for (ManagedObjectReference tagRef : (ManagedObjectReference[]) args[0]) {
               for (URI object : (URI[]) args[1]) {
                  TagManager.DetachTagsResult result = new TagManager.DetachTagsResult();
                  if (tagging.tags.containsKey(tagRef.getValue())) {
                     tagging.attached.getOrDefault(tagRef.getValue(), new LinkedHashSet<>()).remove(object);
                  } else {
                     result.error = new ManagedObjectNotFound(tagRef);
                  }
                  detached.add(result);
               }
            }
            return detached.toArray(new TagManager.DetachTagsResult[0]);
         case "queryCategories":
            return references(tagging.categories.keySet(), "InventoryServiceCategory");
         case "queryCategoryInfo":
            return tagging.categories.get(find(tagging.categories, args[0]));
         case "queryTags":
            String of = find(tagging.categories, args[0]);
            return references(tagging.categoryOfTag.keySet().stream().filter(t -> of.equals(tagging.categoryOfTag.get(t)))
                  .collect(Collectors.toList()), "InventoryServiceTag");
         case "queryTagInfo":
            return tagging.tags.get(find(tagging.tags, args[0]));
         case "queryAttachedObjects":
            return tagging.attached.getOrDefault(find(tagging.tags, args[0]), new LinkedHashSet<>()).toArray(new URI[0]);
         default:
            return this;
      }
   }

   private <T> ManagedObjectReference add(Tagging tagging, String type, String prefix, Map<String, T> into, T info) {
      String value = prefix + tagging.count.incrementAndGet();
      into.put(value, info);
      return new ManagedObjectReference(type, value, serverGuid());
   }

   /** @return the references of that type of the server, by their values in order */
   private ManagedObjectReference[] references(Collection<String> values, String type) {
      return values.stream().sorted(Comparator.comparingInt((String v) -> v.length()).thenComparing(v -> v))
            .map(v -> new ManagedObjectReference(type, v, serverGuid())).toArray(ManagedObjectReference[]::new);
   }

   /** @return the value of the reference, which must name an object of the map */
   private static String find(Map<String, ?> objects, Object ref) {
      if (ref == null || !objects.containsKey(((ManagedObjectReference) ref).getValue())) {
         throw new ManagedObjectNotFound((ManagedObjectReference) ref);
      }
      return ((ManagedObjectReference) ref).getValue();
   }

   private static void delete(Tagging tagging, String tag) {
      tagging.tags.remove(tag);
      tagging.categoryOfTag.remove(tag);
      tagging.attached.remove(tag);
   }

   /** Attaches the tag to the object; @return the error, null when it is attached */
   private static Exception attach(Tagging tagging, ManagedObjectReference tag, URI object) {
      if (!tagging.tags.containsKey(tag.getValue())) {
         return new ManagedObjectNotFound(tag);
      }
      String category = tagging.categoryOfTag.get(tag.getValue());
      if (tagging.categories.get(category).cardinality == CategoryInfo.Cardinality.single) {
         for (Map.Entry<String, Set<URI>> other : tagging.attached.entrySet()) {
            if (!other.getKey().equals(tag.getValue()) && category.equals(tagging.categoryOfTag.get(other.getKey()))
                  && other.getValue().contains(object)) {
               InvalidArgument fault = new InvalidArgument();
               fault.setMessage("The object " + object + " carries the tag " + other.getKey()
                     + " of the same category, which takes one tag per object");
               return fault;
            }
         }
      }
      tagging.attached.computeIfAbsent(tag.getValue(), t -> new LinkedHashSet<>()).add(object);
      return null;
   }
}
