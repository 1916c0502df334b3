package com.vmware.vsphere.client.provisioning.ovf;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vapi.bindings.Structure;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The OVF parameters of an import session in their two forms: the session takes them as dynamic
 * structures (the parameter's type name and its field values), the deploy wizard keeps them as
 * the binding classes of the parameter types.
 */
public final class OvfParametersUtil {
   private static final Log _logger = LogFactory.getLog(OvfParametersUtil.class);

   private OvfParametersUtil() {
   }

   /**
    * A parameter as the dynamic structure the import session takes.
    */
   public static Structure toDynamicStructure(Structure parameter) {
      Map<String, Object> values = new LinkedHashMap<String, Object>();
      try {
         for (Field field : fields(parameter.getClass())) {
            values.put(field.getName(), field.get(parameter));
         }
      } catch (IllegalAccessException e) {
         throw new IllegalStateException("Cannot read OVF parameter " + parameter.getClass(), e);
      }
      return new DynamicStructure(parameter.getClass().getName(), values);
   }

   /**
    * The parameters as instances of the given binding classes: a dynamic structure becomes the
    * class its type names, a parameter already of a given class stays; parameters of other types
    * are left out.
    */
   public static List<Structure> convertToStaticStructureParams(List<Structure> parameters,
         Set<Class<? extends Structure>> types) {
      List<Structure> result = new ArrayList<Structure>();
      if (parameters == null || types == null) {
         return result;
      }
      for (Structure parameter : parameters) {
         if (parameter instanceof DynamicStructure) {
            DynamicStructure dynamic = (DynamicStructure) parameter;
            Class<? extends Structure> type = findType(types, dynamic.getType());
            if (type != null) {
               result.add(dynamic.toStatic(type));
            } else {
               _logger.debug("OVF parameter type not supported: " + dynamic.getType());
            }
         } else if (parameter != null && types.contains(parameter.getClass())) {
            result.add(parameter);
         }
      }
      return result;
   }

   private static Class<? extends Structure> findType(Set<Class<? extends Structure>> types,
         String name) {
      for (Class<? extends Structure> type : types) {
         if (type.getName().equals(name)) {
            return type;
         }
      }
      return null;
   }

   private static List<Field> fields(Class<?> type) {
      List<Field> fields = new ArrayList<Field>();
      for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
         for (Field field : c.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
               field.setAccessible(true);
               fields.add(field);
            }
         }
      }
      return fields;
   }

   /**
    * A structure known by its type name and field values.
    */
   public static final class DynamicStructure implements Structure {
      @JsonProperty("_type")
      private final String _type;
      @JsonIgnore
      private final Map<String, Object> _values;

      public DynamicStructure(String type, Map<String, Object> values) {
         _type = type;
         _values = values;
      }

      public String getType() {
         return _type;
      }

      @JsonAnyGetter
      public Map<String, Object> getValues() {
         return Collections.unmodifiableMap(_values);
      }

      <T extends Structure> T toStatic(Class<T> type) {
         try {
            T result = type.getDeclaredConstructor().newInstance();
            for (Field field : fields(type)) {
               Object value = _values.get(field.getName());
               if (value != null && field.getType().isInstance(value)) {
                  field.set(result, value);
               }
            }
            return result;
         } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot make OVF parameter " + type, e);
         }
      }
   }
}
