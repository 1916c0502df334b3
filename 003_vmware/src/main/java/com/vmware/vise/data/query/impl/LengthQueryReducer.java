/*
 * Rewrites a batch so that each asked `<path>._length` that no property provider registers for the
 * spec's type becomes a request for `path`. After the queries run, it counts that path's value on
 * each result item and adds the count under the asked name. reduceBatch records, by identity, each
 * rewritten query's original and its lengths, and getResultsByOriginalQuery reads that record, so
 * it must follow reduceBatch on the same instance. Results keyed by a query it did not rewrite
 * pass through as they are. The path is then dropped from the items unless the query asked for it
 * too.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryInternal;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves {@code <path>._length}, the number of elements of the property at {@code path}, where no
 * property provider serves that name itself: the query asks for {@code path} instead, from
 * whoever serves it (a data adapter, a property provider, an expression), and the length is
 * counted from the value served (no value counts 0). One instance serves one batch.
 */
public class LengthQueryReducer implements BatchedQueryReducer {
   /**
    * Matched at the end of a name; a name that is only the suffix would give an empty path and is
    * passed through unchanged.
    */
   static final String LENGTH_SUFFIX = "._length";

   private final DataServiceExtensionRegistryInternal _registry;
   private final MetadataServiceRegistryInternal _metadataRegistry;
   /** The lengths that each rewritten query counts, and the query they were asked by. */
   private final Map<QuerySpec, QuerySpec> _originals = new IdentityHashMap<QuerySpec, QuerySpec>();
   /**
    * Keyed by the same rewritten query objects as _originals; identity keys keep queries that
    * compare equal apart, each with its own lengths.
    */
   private final Map<QuerySpec, List<Length>> _lengths = new IdentityHashMap<QuerySpec, List<Length>>();

   /** A length asked for objects of a type (null for any). */
   private static final class Length {
      final String type;
      /**
       * The name as asked, such as disks._length; the count is returned under it.
       */
      final String name;
      /**
       * The name with the suffix cut off, which the rewritten query asks for instead.
       */
      final String path;
      /** Whether the query asked for the path itself too. */
      final boolean pathAsked;

      Length(String type, String name, String path, boolean pathAsked) {
         this.type = type;
         this.name = name;
         this.path = path;
         this.pathAsked = pathAsked;
      }
   }

   /**
    * The registry tells whether a provider serves a length name itself; the metadata registry
    * gives supertypes when matching item types.
    */
   public LengthQueryReducer(DataServiceExtensionRegistryInternal registry,
         MetadataServiceRegistryInternal metadataRegistry) {
      _registry = registry;
      _metadataRegistry = metadataRegistry;
   }

   @Override
   public QuerySpec[] reduceBatch(QuerySpec[] querySpecs) {
      // Works on a clone so the caller's array is left unchanged; only slots of queries holding a
      // length are replaced.
      QuerySpec[] result = querySpecs.clone();
      for (int q = 0; q < result.length; q++) {
         QuerySpec query = result[q];
         if (query == null || query.resourceSpec == null || query.resourceSpec.propertySpecs == null) {
            continue;
         }
         List<Length> lengths = new ArrayList<Length>();
         // The array is cloned so that new names do not go into the original query's array.
         PropertySpec[] specs = query.resourceSpec.propertySpecs.clone();
         for (int s = 0; s < specs.length; s++) {
            PropertySpec spec = specs[s];
            // Specs that go through a relation keep their names; lengths asked through a relation
            // are not counted here.
            if (spec == null || spec.propertyNames == null || spec.relation != null) {
               continue;
            }
            // Holds the original names, so pathAsked is true when, for example, both disks and
            // disks._length were asked.
            List<String> asked = Arrays.asList(spec.propertyNames);
            // Keeps the asked order and drops duplicates, so asking both disks and disks._length
            // asks for disks once.
            Set<String> names = new LinkedHashSet<String>();
            for (String name : spec.propertyNames) {
               // Example: disks._length (13 characters, suffix 8) gives the path disks; a name
               // without the suffix, or the suffix alone, gives null.
               String path = name == null || !name.endsWith(LENGTH_SUFFIX)
                     || name.length() == LENGTH_SUFFIX.length() ? null
                     : name.substring(0, name.length() - LENGTH_SUFFIX.length());
               // A name a provider registers for the type is left to that provider; a null type
               // never counts as served.
               if (path == null || servedItself(spec.type, name)) {
                  names.add(name);
               } else {
                  lengths.add(new Length(spec.type, name, path, asked.contains(path)));
                  names.add(path);
               }
            }
            // The spec is replaced by a clone carrying the new names, and the original spec object
            // keeps its own.
            specs[s] = spec.clone();
            specs[s].propertyNames = names.toArray(new String[0]);
         }
         // Queries without a length keep their original object, so their results pass straight
         // through later.
         if (lengths.isEmpty()) {
            continue;
         }
         try {
            // The rewritten query is recorded by identity so that its results can be counted and
            // handed back under the original query.
            QuerySpec rewritten = query.clone();
            rewritten.resourceSpec.propertySpecs = specs;
            _originals.put(rewritten, query);
            _lengths.put(rewritten, lengths);
            result[q] = rewritten;
         } catch (CloneNotSupportedException e) {
            // A clone that fails ends the whole batch with an unchecked exception.
            throw new IllegalStateException(e);
         }
      }
      return result;
   }

   @Override
   public Map<QuerySpec, ResultSetInfo> getResultsByOriginalQuery(
         Map<QuerySpec, ResultSetInfo> results) {
      Map<QuerySpec, ResultSetInfo> byOriginal = new IdentityHashMap<QuerySpec, ResultSetInfo>();
      for (Map.Entry<QuerySpec, ResultSetInfo> entry : results.entrySet()) {
         // A key missing here was not rewritten by this instance.
         QuerySpec original = _originals.get(entry.getKey());
         if (original == null) {
            byOriginal.put(entry.getKey(), entry.getValue());
            continue;
         }
         // Items are changed in place, and the same ResultSetInfo is then filed under the original
         // query; a null items array counts nothing.
         ResultItem[] items = entry.getValue().getResultSet().items;
         for (ResultItem item : items != null ? items : new ResultItem[0]) {
            count(item, _lengths.get(entry.getKey()));
         }
         byOriginal.put(original, entry.getValue());
      }
      return byOriginal;
   }

   /** Adds the lengths to the item, and drops the paths that were not asked for. */
   private void count(ResultItem item, List<Length> lengths) {
      // Mutable copy, since lengths are added to it and paths removed from it.
      List<PropertyValue> properties = new ArrayList<PropertyValue>(
            item.properties != null ? Arrays.asList(item.properties) : Collections.emptyList());
      for (Length length : lengths) {
         // A length from a spec of another type skips items that are not of that type or a subtype
         // of it.
         if (!isOfType(item, length.type)) {
            continue;
         }
         PropertyValue value = null;
         // If several properties carry the path, the last one wins.
         for (PropertyValue property : properties) {
            if (length.path.equals(property.propertyName)) {
               value = property;
            }
         }
         // A missing path counts 0; a value that is neither an array nor a collection gives null,
         // and no length is added for it.
         Integer count = value != null ? count(value.value) : 0;
         if (count != null) {
            properties.add(ResultUtil.newProperty(length.name, count, item.resourceObject));
         }
         // The path is removed only when the rewrite added it, not when the query asked for it.
         if (value != null && !length.pathAsked) {
            properties.remove(value);
         }
      }
      // Always replaced; a null properties array with no matching length becomes an empty array.
      item.properties = properties.toArray(new PropertyValue[0]);
   }

   /** @return the number of elements of an array or collection, 0 for null, else null */
   private static Integer count(Object value) {
      if (value == null) {
         return 0;
      }
      if (value.getClass().isArray()) {
         // Array.getLength covers primitive arrays too; an int[4] gives 4.
         return Array.getLength(value);
      }
      return value instanceof Collection ? ((Collection<?>) value).size() : null;
   }

   private boolean servedItself(String type, String property) {
      // Looks up the providers for this exact name on the type.
      return type != null
            && !_registry.getPropertyProviders(type, Collections.singleton(property)).isEmpty();
   }

   private boolean isOfType(ResultItem item, String type) {
      // A spec without a type matches every item.
      if (type == null) {
         return true;
      }
      String itemType = QueryUtil.getReferenceType(item.resourceObject);
      // Matches the item's own type or any supertype the metadata registry lists for it.
      return type.equals(itemType) || (itemType != null
            && Arrays.asList(_metadataRegistry.getSupertypes(itemType)).contains(type));
   }
}
