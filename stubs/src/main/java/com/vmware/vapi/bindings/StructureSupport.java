// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.bindings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DoubleValue;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.util.DateTimeConverter;

/** The reflection behind {@link Structure}: binding structures are read and made by their fields. */
final class StructureSupport {

   private StructureSupport() {
   }

   /** The instance fields of a binding class and its binding super classes (not those of Throwable). */
   static List<Field> fields(Class<?> c) {
      List<Field> fields = new ArrayList<>();
      for (; c != null && c != Object.class && c != Throwable.class; c = c.getSuperclass()) {
         if (c == Exception.class || c == RuntimeException.class) {
            continue;
         }
         for (Field f : c.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
               f.setAccessible(true);
               fields.add(f);
            }
         }
      }
      return fields;
   }

   static StructValue toStructValue(Object structure) {
      // The struct is named by the Java class name in this stub, while structures of the vAPI
      // runtime carry their vAPI type name.
      StructValue value = new StructValue(structure.getClass().getName());
      for (Field f : fields(structure.getClass())) {
         try {
            value.setField(f.getName(), toDataValue(f.get(structure)));
         } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
         }
      }
      return value;
   }

   static DataValue toDataValue(Object o) {
      if (o == null) {
         return new OptionalValue();
      }
      if (o instanceof DataValue) {
         return (DataValue) o;
      }
      if (o instanceof Structure) {
         return ((Structure) o)._getDataValue();
      }
      if (o instanceof Boolean) {
         return BooleanValue.getInstance((Boolean) o);
      }
      if (o instanceof Double || o instanceof Float) {
         return new DoubleValue(((Number) o).doubleValue());
      }
      if (o instanceof Number) {
         return new IntegerValue(((Number) o).longValue());
      }
      if (o instanceof Calendar) {
         return new StringValue(new DateTimeConverter().toStringValue((Calendar) o));
      }
      if (o instanceof Iterable) {
         ListValue list = new ListValue();
         for (Object e : (Iterable<?>) o) {
            list.add(toDataValue(e));
         }
         return list;
      }
      if (o instanceof Map) {
         // A map becomes one struct with a field per key in this stub, unlike the vAPI runtime,
         // which gives a list of entry structs with key and value fields.
         StructValue map = new StructValue("map");
         for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
            map.setField(String.valueOf(e.getKey()), toDataValue(e.getValue()));
         }
         return map;
      }
      return new StringValue(o.toString());
   }

   static <T extends Structure> T convert(Structure source, Class<T> type) {
      if (type.isInstance(source)) {
         return type.cast(source);
      }
      try {
         T target = type.getDeclaredConstructor().newInstance();
         List<Field> sourceFields = fields(source.getClass());
         for (Field t : fields(type)) {
            for (Field s : sourceFields) {
               Object v = s.get(source);
               if (s.getName().equals(t.getName()) && (v == null || t.getType().isInstance(v))) {
                  t.set(target, v);
               }
            }
         }
         return target;
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("Cannot convert " + source.getClass().getName() + " to " + type, e);
      }
   }
}
