// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.internal.standin;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.Deserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.standin.Inventory;

/**
 * The vAPI side of the stand-in servers: vAPI services are objects of the shared inventory (see
 * {@link Inventory}) whose type is the service name (the binding interface, e.g.
 * {@code com.vmware.content.library.Item}, or the vAPI service id for raw providers) and whose value
 * is an id the operations are called with, or {@code *} for the service as a whole:
 * <pre>
 * "com.vmware.content.library.Item:item-1": { "answers": { "get": { "id": "item-1", "name": "ubuntu" } } },
 * "com.vmware.content.library.Item:*": { "answers": { "list": [ "item-1" ],
 *       "update": { "_type": "com.vmware.vapi.std.errors.NotFound",
 *                 "messages": [ { "id": "x", "defaultMessage": "No such item" } ] } } }
 * </pre>
 * A create operation answers a fresh id of the object it makes ({@link Creations}). Any other operation reads the
 * answer of the object named by its first text argument when the inventory holds it, else that of {@code *}; the
 * answer is mapped onto the result type by the fields of the
 * binding classes (enumerations by name, date-times as ISO-8601 text; a value typed only as a
 * structure, e.g. an element of a list of OVF parameters, as the binding class its {@code "_type"}
 * names). An answer whose
 * {@code "_type"} names an error class is thrown. Without an answer the result is null, an empty
 * collection, false or 0. Every operation is written to the inventory's journal. An operation whose
 * execution context names an activation id (application data {@code actId}) starts a task of the manager
 * server, complete at once, whose info carries that activation id and the answer as its result, as the
 * server's task manager finds it by a collector of tasks with that activation id. In a text answer,
 * {@code {activationId}} stands for that activation id, as a session's id starts with it
 * ({@code "create": "{activationId}:update-session-1"}); the session's later calls name it so and are answered
 * by the object of the id after the activation id.
 */
public final class VapiStandIn {

   /** The application data of an execution context that names the activation id of an operation. */
   public static final String ACTIVATION_ID = "actId";

   /** The text of a text answer that stands for the activation id of the call. */
   public static final String CALL_ACTIVATION_ID = "{activationId}";

   /** The object value of a service as a whole. */
   public static final String SERVICE = "*";

   private static final String TYPE = "_type";

   private static final ObjectMapper MAPPER = newMapper();

   private VapiStandIn() {
   }

   /**
    * The inventory object an operation of a service with these arguments is answered by: that of the first
    * text argument, or of its part after the activation id ({@code <activation id>:<id>}, a session's id).
    */
   public static ManagedObjectReference object(String service, Object[] args) {
      if (args.length > 0 && args[0] instanceof String) {
         String id = (String) args[0];
         for (String value : new String[] { id, id.substring(id.indexOf(':') + 1) }) {
            ManagedObjectReference ref = new ManagedObjectReference(service, value, null);
            if (Inventory.get().contains(ref)) {
               return ref;
            }
         }
      }
      return new ManagedObjectReference(service, SERVICE, null);
   }

   /** A text answer with {@link #CALL_ACTIVATION_ID} replaced by the call's activation id (none: empty). */
   public static JsonNode withActivationId(JsonNode answer, String activationId) {
      if (answer == null || !answer.isTextual() || !answer.asText().contains(CALL_ACTIVATION_ID)) {
         return answer;
      }
      return TextNode.valueOf(answer.asText().replace(CALL_ACTIVATION_ID, activationId == null ? "" : activationId));
   }

   /** The inventory's answer of an operation, or null. */
   public static JsonNode answer(ManagedObjectReference object, String operation) {
      if (!Inventory.get().contains(object)) {
         return null;
      }
      return Inventory.get().answer(object, operation);
   }

   /** Writes an operation to the journal: its arguments as JSON (passwords masked) and its answer. */
   public static void journal(ManagedObjectReference object, String operation, Object[] args, JsonNode answer) {
      Object[] jsonArgs = new Object[args.length];
      for (int i = 0; i < args.length; i++) {
         jsonArgs[i] = toJson(args[i]);
      }
      Inventory.get().journal(object, operation, jsonArgs, answer);

   }

   /** Starts the task of an operation of the activation id, complete with the answer as its result. */
   public static void startTask(ManagedObjectReference object, String operation, JsonNode answer, String activationId) {
      Inventory.get().newTask(object, operation, null, answer, activationId);
   }

   /** Whether an answer is an error. */
   public static boolean isError(JsonNode answer) {
      return answer != null && answer.has(TYPE) && RuntimeException.class.isAssignableFrom(classOf(answer));
   }

   /** The error an answer describes: an instance of its {@code "_type"} with the fields it gives. */
   public static RuntimeException toError(JsonNode answer) {
      Class<?> c = classOf(answer);
      try {
         RuntimeException error = (RuntimeException) c.getDeclaredConstructor().newInstance();
         for (Iterator<Map.Entry<String, JsonNode>> it = answer.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> e = it.next();
            Field f = field(c, e.getKey());
            if (f != null) {
               f.setAccessible(true);
               f.set(error, toJava(e.getValue(), f.getGenericType()));
            }
         }
         return error;
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("Inventory error " + answer + " cannot be made", e);
      }
   }

   /** A JSON value as the given type. */
   public static Object toJava(JsonNode node, Type type) {
      if (node == null || node.isNull()) {
         return null;
      }
      try {
         return MAPPER.readerFor(MAPPER.constructType(type)).readValue(MAPPER.treeAsTokens(node));
      } catch (java.io.IOException e) {
         throw new IllegalArgumentException("Inventory value " + node + " does not fit " + type, e);
      }
   }

   /** A Java value as JSON. */
   public static JsonNode toJson(Object value) {
      return MAPPER.valueToTree(value);
   }

   /** The result of an operation without an answer: null, an empty collection, false or 0. */
   public static Object defaultValue(Class<?> c) {
      if (c == List.class || c == Collection.class) {
         return new ArrayList<>();
      }
      if (c == Set.class) {
         return new HashSet<>();
      }
      if (c == Map.class) {
         return new HashMap<>();
      }
      if (c.isArray()) {
         return Array.newInstance(c.getComponentType(), 0);
      }
      if (!c.isPrimitive() || c == void.class) {
         return null;
      }
      return c == boolean.class ? Boolean.FALSE : Array.get(Array.newInstance(c, 1), 0);
   }

   private static Class<?> classOf(JsonNode answer) {
      String name = answer.get(TYPE).asText();
      try {
         return Class.forName(name, false, VapiStandIn.class.getClassLoader());
      } catch (ClassNotFoundException e) {
         throw new IllegalArgumentException("No binding class " + name, e);
      }
   }

   private static Field field(Class<?> c, String name) {
      for (; c != null && c != Throwable.class; c = c.getSuperclass()) {
         for (Field f : c.getDeclaredFields()) {
            if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())) {
               return f;
            }
         }
      }
      return null;
   }

   private static ObjectMapper newMapper() {
      SimpleModule module = new SimpleModule("vapi-standin");
      module.addSerializer(ApiEnumeration.class, new StdSerializer<ApiEnumeration>(ApiEnumeration.class) {
         private static final long serialVersionUID = 1L;

         @Override
         public void serialize(ApiEnumeration value, JsonGenerator gen, SerializerProvider provider)
               throws java.io.IOException {
            gen.writeString(value.name());
         }
      });
      module.addSerializer(char[].class, new StdSerializer<char[]>(char[].class) {
         private static final long serialVersionUID = 1L;

         @Override
         public void serialize(char[] value, JsonGenerator gen, SerializerProvider provider)
               throws java.io.IOException {
            gen.writeString("***");
         }
      });
      Deserializers bindingDeserializers = new Deserializers.Base() {
         @Override
         public JsonDeserializer<?> findBeanDeserializer(JavaType type,
               com.fasterxml.jackson.databind.DeserializationConfig config,
               com.fasterxml.jackson.databind.BeanDescription beanDesc) {
            Class<?> c = type.getRawClass();
            if (c == Structure.class) {
               // a structure of no given class (e.g. a list of OVF parameters): "_type" names it
               return new JsonDeserializer<Object>() {
                  @Override
                  public Object deserialize(JsonParser p, DeserializationContext ctxt) throws java.io.IOException {
                     JsonNode node = ctxt.readTree(p);
                     if (!node.has(TYPE)) {
                        throw new IllegalArgumentException("Inventory structure without \"_type\": " + node);
                     }
                     return toJava(node, classOf(node));
                  }
               };
            }
            if (RuntimeException.class.isAssignableFrom(c)) {
               // an error as the field of a structure (e.g. of a task's state): made as an answer's error
               return new JsonDeserializer<Object>() {
                  @Override
                  public Object deserialize(JsonParser p, DeserializationContext ctxt) throws java.io.IOException {
                     JsonNode node = ctxt.readTree(p);
                     return toError(node.has(TYPE) ? node : ((ObjectNode) node.deepCopy()).put(TYPE, c.getName()));
                  }
               };
            }
            if (!ApiEnumeration.class.isAssignableFrom(c)) {
               return null;
            }
            return new JsonDeserializer<Object>() {
               @Override
               public Object deserialize(JsonParser p, DeserializationContext ctxt) throws java.io.IOException {
                  try {
                     return c.getMethod("valueOf", String.class).invoke(null, p.getValueAsString());
                  } catch (ReflectiveOperationException e) {
                     throw new IllegalArgumentException("Enumeration " + c.getName() + " has no valueOf", e);
                  }
               }
            };
         }
      };
      ObjectMapper mapper = new ObjectMapper();
      mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
      mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
      mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
      mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
      mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
      mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
      mapper.registerModule(module);
      mapper.registerModule(new SimpleModule("vapi-enumerations") {
         private static final long serialVersionUID = 1L;

         @Override
         public void setupModule(SetupContext context) {
            context.addDeserializers(bindingDeserializers);
         }
      });
      return mapper;
   }
}
