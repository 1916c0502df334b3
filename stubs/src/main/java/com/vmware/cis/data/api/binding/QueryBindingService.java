// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.api.binding;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.Query;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.internal.query.QueryEngine;
import com.vmware.cis.data.internal.query.Values;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Fills {@link QueryBinding} classes from the objects of their model, field by field: a
 * {@link Property} of the object, or of the objects its {@link Relationship}s reach; a
 * {@link NestedQueryBinding} filled from the same or the related objects. An array or collection
 * field takes all related objects, another field the first one.
 */
public final class QueryBindingService {
   private final QueryEngine _engine;

   public QueryBindingService(QueryEngine engine) {
      _engine = engine;
   }

   public <T> Prepared<T> prepare(Class<T> bindingClass) {
      return new Prepared<T>(bindingClass);
   }

   /**
    * A binding class ready to be filled.
    */
   public final class Prepared<T> {
      private final Class<T> _bindingClass;

      private Prepared(Class<T> bindingClass) {
         _bindingClass = bindingClass;
      }

      /** @return the binding of the object, or null if the object is not found */
      public T fetch(Object key) {
         Collection<T> bindings = fetch(Collections.singletonList(key));
         return bindings.isEmpty() ? null : bindings.iterator().next();
      }

      /** @return the bindings of the objects found, in the order of the keys */
      public Collection<T> fetch(Collection<?> keys) {
         return new ArrayList<T>(bind(_bindingClass, new ArrayList<Object>(new LinkedHashSet<Object>(keys)))
               .values());
      }
   }

   private <T> Map<Object, T> bind(Class<T> type, List<Object> keys) {
      List<Field> fields = new ArrayList<Field>();
      for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
         for (Field field : c.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())
                  && (field.isAnnotationPresent(Property.class)
                        || field.isAnnotationPresent(NestedQueryBinding.class))) {
               field.setAccessible(true);
               fields.add(field);
            }
         }
      }
      String model = model(type, fields);
      List<String> selected = new ArrayList<String>();
      selected.add(QueryEngine.MODEL_KEY);
      List<Field> related = new ArrayList<Field>();
      for (Field field : fields) {
         if (field.isAnnotationPresent(Relationship.class)
               || field.isAnnotationPresent(NestedQueryBinding.class)) {
            related.add(field);
         } else {
            selected.add(property(model, field));
         }
      }
      Map<Object, T> bindings = new LinkedHashMap<Object, T>();
      if (keys.isEmpty()) {
         return bindings;
      }
      ResultSet result = _engine.execute(new Query(selected, Collections.singletonList(model),
            new Filter(Collections.singletonList(new PropertyPredicate(QueryEngine.MODEL_KEY,
                  PropertyPredicate.ComparisonOperator.IN, keys))), 0, -1, false));
      Map<Object, ResourceItem> items = new HashMap<Object, ResourceItem>();
      for (ResourceItem item : result.getItems()) {
         items.put(item.getKey(), item);
      }
      for (Object key : keys) {
         ResourceItem item = items.get(key);
         if (item == null) {
            continue;
         }
         T binding = newInstance(type);
         if (binding instanceof IdentifiableQueryBinding && key instanceof ManagedObjectReference) {
            ((IdentifiableQueryBinding) binding).provider = (ManagedObjectReference) key;
         }
         int column = 1;
         for (Field field : fields) {
            if (!related.contains(field)) {
               set(field, binding, item.getPropertyValues().get(column++));
            }
         }
         bindings.put(key, binding);
      }
      List<Object> found = new ArrayList<Object>(bindings.keySet());
      for (Field field : related) {
         Relationship relationship = field.getAnnotation(Relationship.class);
         List<List<Object>> reached = new ArrayList<List<Object>>();
         if (relationship == null) {
            for (Object key : found) {
               reached.add(Collections.singletonList(key));
            }
         } else {
            reached = _engine.follow(model, relationship.value(), found);
         }
         List<Object> targets = QueryEngine.distinct(reached);
         Map<Object, Object> valueByTarget = new HashMap<Object, Object>();
         Class<?> elementType = field.getType().isArray()
               ? field.getType().getComponentType() : field.getType();
         if (field.isAnnotationPresent(NestedQueryBinding.class)) {
            valueByTarget.putAll(bind(elementType, targets));
         } else {
            String property = field.getAnnotation(Property.class).value()[0];
            String targetModel = QueryEngine.modelOf(property);
            List<Object> values =
                  _engine.values(targetModel == null ? model : targetModel, targets, property);
            for (int i = 0; i < targets.size(); i++) {
               valueByTarget.put(targets.get(i), values.get(i));
            }
         }
         boolean many = field.getType().isArray() || Collection.class.isAssignableFrom(field.getType());
         for (int i = 0; i < found.size(); i++) {
            List<Object> values = new ArrayList<Object>();
            for (Object target : reached.get(i)) {
               Object value = valueByTarget.get(target);
               if (value == null) {
                  continue;
               }
               // an array property of a related object gives its elements to an array field
               if (many && field.getType().isArray() && !elementType.isInstance(value)
                     && (value.getClass().isArray() || value instanceof Collection)) {
                  values.addAll(Values.elements(value));
               } else {
                  values.add(value);
               }
            }
            set(field, bindings.get(found.get(i)), many ? values : values.isEmpty() ? null : values.get(0));
         }
      }
      return bindings;
   }

   /** The model of the class, or else the model its first property names. */
   private static String model(Class<?> type, List<Field> fields) {
      for (Class<?> c = type; c != null; c = c.getSuperclass()) {
         QueryBinding binding = c.getAnnotation(QueryBinding.class);
         if (binding != null) {
            return binding.value();
         }
      }
      for (Field field : fields) {
         Property property = field.getAnnotation(Property.class);
         if (property != null && QueryEngine.modelOf(property.value()[0]) != null) {
            return QueryEngine.modelOf(property.value()[0]);
         }
      }
      throw new IllegalArgumentException(type.getName() + " is not a query binding");
   }

   private static String property(String model, Field field) {
      return QueryEngine.qualify(model, field.getAnnotation(Property.class).value()[0]);
   }

   private static <T> T newInstance(Class<T> type) {
      try {
         java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
         constructor.setAccessible(true);
         return constructor.newInstance();
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("Cannot create the binding " + type.getName(), e);
      }
   }

   private static void set(Field field, Object binding, Object value) {
      Object converted;
      try {
         converted = Values.convert(value, field.getType());
      } catch (IllegalArgumentException e) {
         throw new IllegalArgumentException(field.getDeclaringClass().getName() + "." + field.getName()
               + ": " + e.getMessage(), e);
      }
      if (converted != null) {
         try {
            field.set(binding, converted);
         } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
         }
      }
   }
}
