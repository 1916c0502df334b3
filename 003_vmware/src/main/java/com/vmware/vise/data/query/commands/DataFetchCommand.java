/*
 * Turns objects into instances of a model class by reading, through the data service, the
 * properties named by the fields' annotations. Plain property fields are filled from the objects'
 * own values. Relationship fields are filled from the first object that the relationship property
 * names, and a nested-model field is filled by running the whole command again on that related
 * object. Models are created in the order of the given objects, and only for objects the service
 * returned values for.
 */
package com.vmware.vise.data.query.commands;

import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads {@link DataModel}s of objects from the data service: the properties of the objects,
 * those of the objects related to them and the nested models of related objects.
 */
public class DataFetchCommand {
   private final DataService _dataService;

   public DataFetchCommand(DataService dataService) {
      _dataService = dataService;
   }

   /**
    * @return one model per object that the data service returned properties for
    */
   public <T extends DataModel> Collection<T> execute(Class<T> modelClass, Object... objects) {
      List<T> models = new ArrayList<T>();
      // Null or empty input returns an empty list without querying the service.
      if (objects == null || objects.length == 0) {
         return models;
      }
      try {
         fetch(modelClass, objects, models);
      } catch (RuntimeException e) {
         throw e;
      } catch (Exception e) {
         throw new IllegalStateException("Failed to read " + modelClass.getName(), e);
      }
      return models;
   }

   private <T extends DataModel> void fetch(Class<T> modelClass, Object[] objects,
         List<T> models) throws Exception {
      Set<String> properties = new LinkedHashSet<String>();
      Map<String, List<Field>> fieldsByRelation = new LinkedHashMap<String, List<Field>>();
      // The relationship name is asked of the objects themselves, while the fields' own property
      // names are kept per relation for a second query; a field with both annotations counts only
      // as relational.
      for (Field field : modelClass.getFields()) {
         Property property = field.getAnnotation(Property.class);
         Relationship relationship = field.getAnnotation(Relationship.class);
         if (relationship != null) {
            properties.add(relationship.name());
            List<Field> fields = fieldsByRelation.get(relationship.name());
            if (fields == null) {
               fields = new ArrayList<Field>();
               fieldsByRelation.put(relationship.name(), fields);
            }
            fields.add(field);
         } else if (property != null) {
            properties.add(property.name());
         }
      }
      // With no annotated fields no query is made and the map stays empty, so no model is created
      // at all.
      Map<Object, Map<String, Object>> values = getValues(objects, properties);

      for (Object object : objects) {
         Map<String, Object> objectValues = values.get(object);
         if (objectValues == null) {
            continue;
         }
         // Needs a public no-argument constructor on the model class.
         T model = modelClass.newInstance();
         // The object is kept in provider so that the relation pass can find this model's values
         // again.
         model.provider = object;
         for (Field field : modelClass.getFields()) {
            Property property = field.getAnnotation(Property.class);
            if (property != null && field.getAnnotation(Relationship.class) == null) {
               setField(model, field, objectValues.get(property.name()));
            }
         }
         models.add(model);
      }

      for (Map.Entry<String, List<Field>> entry : fieldsByRelation.entrySet()) {
         fillRelatedFields(models, values, entry.getKey(), entry.getValue());
      }
   }

   /**
    * Fills the fields read through one relation: the related object of each model is the first
    * object the relation's value names.
    */
   private void fillRelatedFields(List<? extends DataModel> models,
         Map<Object, Map<String, Object>> values, String relation, List<Field> fields)
         throws Exception {
      Map<DataModel, Object> relatedByModel = new HashMap<DataModel, Object>();
      Set<Object> related = new LinkedHashSet<Object>();
      for (DataModel model : models) {
         // The map entry exists because models were made only for objects with values; a relation
         // whose value is an array uses its first element.
         Object relatedObject = first(values.get(model.provider).get(relation));
         if (relatedObject != null) {
            relatedByModel.put(model, relatedObject);
            related.add(relatedObject);
         }
      }
      if (related.isEmpty()) {
         return;
      }
      Set<String> properties = new LinkedHashSet<String>();
      for (Field field : fields) {
         Property property = field.getAnnotation(Property.class);
         if (property != null) {
            properties.add(property.name());
         }
      }
      // Each distinct related object is read once for all models of this relation.
      Map<Object, Map<String, Object>> relatedValues = properties.isEmpty()
            ? new HashMap<Object, Map<String, Object>>()
            : getValues(related.toArray(), properties);

      for (Field field : fields) {
         Property property = field.getAnnotation(Property.class);
         boolean nested = field.getAnnotation(NestedModel.class) != null
               && DataModel.class.isAssignableFrom(field.getType());
         for (Map.Entry<DataModel, Object> entry : relatedByModel.entrySet()) {
            Object value = null;
            if (nested) {
               @SuppressWarnings("unchecked")
               Collection<? extends DataModel> nestedModels =
                     execute((Class<? extends DataModel>) field.getType(), entry.getValue());
               value = nestedModels.isEmpty() ? null : nestedModels.iterator().next();
            } else if (property != null) {
               Map<String, Object> objectValues = relatedValues.get(entry.getValue());
               value = (objectValues == null) ? null : objectValues.get(property.name());
            }
            setField(entry.getKey(), field, value);
         }
      }
   }

   private Map<Object, Map<String, Object>> getValues(Object[] objects, Set<String> properties)
         throws Exception {
      Map<Object, Map<String, Object>> values = new HashMap<Object, Map<String, Object>>();
      PropertyValue[] propertyValues = properties.isEmpty() ? new PropertyValue[0]
            : QueryUtil.getProperties(_dataService, objects,
                  properties.toArray(new String[properties.size()]));
      for (PropertyValue pv : propertyValues) {
         // Values are keyed by the object the service returned, so the given objects must equal
         // those references for later lookups to match; a property returned twice keeps the last
         // value.
         Map<String, Object> objectValues = values.get(pv.resourceObject);
         if (objectValues == null) {
            objectValues = new HashMap<String, Object>();
            values.put(pv.resourceObject, objectValues);
         }
         objectValues.put(pv.propertyName, pv.value);
      }
      return values;
   }

   /**
    * For example, an array [a, b] yields a, an empty array yields null, and a value that is not an
    * array is returned as is.
    */
   private static Object first(Object value) {
      if (value != null && value.getClass().isArray()) {
         return Array.getLength(value) > 0 ? Array.get(value, 0) : null;
      }
      return value;
   }

   private static void setField(Object model, Field field, Object value)
         throws IllegalAccessException {
      // A missing value leaves a primitive field at its default instead of failing the set.
      if (value == null && field.getType().isPrimitive()) {
         return;
      }
      if (value != null && field.getType() == String.class) {
         // a model keeps an enumeration value as its text
         value = value.toString();
      }
      try {
         field.set(model, value);
      } catch (IllegalArgumentException e) {
         // A value of the wrong type surfaces as IllegalStateException naming the value and the
         // field.
         throw new IllegalStateException("Value " + value + " does not fit " + field, e);
      }
   }
}
