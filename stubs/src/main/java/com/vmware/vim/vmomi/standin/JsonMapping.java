// Stands in for the manager server and the maker's other remote services: maps inventory JSON onto binding classes.
package com.vmware.vim.vmomi.standin;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.fasterxml.jackson.databind.ser.ResolvableSerializer;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.util.NameTransformer;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * The Jackson set-up of the stand-in: binding classes are read and written by their public fields;
 * a {@code "_type"} member (relative to {@code com.vmware.vim.binding.}) picks the concrete class (also
 * where an exception class is declared, and a fault keeps its {@code "message"}); where
 * the bindings have an implementation class {@code impl.<...>.XImpl} of a declared class {@code X}, that
 * one is made; references read without a server guid get the guid of the object they were read from;
 * a value of declared type Object is a reference when it has only type, value (and serverGuid), an
 * array whose first element names its binding class an array of that class, a value whose {@code "_type"}
 * names a primitive type ({@code {"_type": "long", "value": 1}}) of that type, else plain JSON values.
 * Managed objects are written as their reference; a data object or fault of a binding class that is not the
 * declared one of the member or array element it is written as (nor its implementation class) is written
 * with its {@code "_type"}, so that it is read back as that class.
 */
final class JsonMapping {

   static final String TYPE = "_type";
   private static final String BINDING = "com.vmware.vim.binding.";
   private static final String GUID = "serverGuid";
   /** The classes of the values that an untyped slot names by their type, {@code {"_type": "long", "value": 1}}. */
   private static final Map<String, Class<?>> PRIMITIVES = Map.of("long", Long.class, "int", Integer.class,
         "short", Short.class, "byte", Byte.class, "float", Float.class, "double", Double.class, "boolean",
         Boolean.class, "string", String.class);

   private JsonMapping() {
   }

   static ObjectMapper newMapper() {
      SimpleModule module = new SimpleModule("vmomi-standin");
      module.setDeserializerModifier(new BeanDeserializerModifier() {
         @Override
         public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription desc,
               JsonDeserializer<?> deserializer) {
            Class<?> c = desc.getBeanClass();
            return c.getName().startsWith(BINDING) || Throwable.class.isAssignableFrom(c)
                  ? new TypedDeserializer(deserializer, c) : deserializer;
         }
      });
      module.setSerializerModifier(new BeanSerializerModifier() {
         @Override
         public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription desc,
               JsonSerializer<?> serializer) {
            Class<?> c = desc.getBeanClass();
            return isBindingObject(c) && serializer instanceof BeanSerializerBase
                  ? new TypedSerializer(serializer, false) : serializer;
         }
      });
      module.addDeserializer(Object.class, new UntypedDeserializer());
      module.addSerializer(ManagedObject.class, new StdSerializer<ManagedObject>(ManagedObject.class) {
         @Override
         public void serialize(ManagedObject mo, JsonGenerator gen, SerializerProvider provider) throws IOException {
            provider.defaultSerializeValue(mo._getRef(), gen);
         }
      });
      return JsonMapper.builder()
            .disable(MapperFeature.AUTO_DETECT_GETTERS, MapperFeature.AUTO_DETECT_IS_GETTERS,
                  MapperFeature.AUTO_DETECT_SETTERS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .serializationInclusion(JsonInclude.Include.NON_NULL)
            .addModule(module)
            .build();
   }

   /** Reads a JSON value as the given Java type; references get that server guid when they have none. */
   static Object toJava(ObjectMapper mapper, JsonNode node, Type type, String serverGuid) {
      if (node == null || node.isNull() || node.isMissingNode()) {
         return null;
      }
      try {
         return mapper.readerFor(mapper.constructType(type)).withAttribute(GUID, serverGuid)
               .readValue(mapper.treeAsTokens(node));
      } catch (IOException e) {
         throw new IllegalArgumentException("Inventory value " + node + " does not fit " + type, e);
      }
   }

   /** The binding class a {@code "_type"} names, e.g. {@code vim.vm.device.VirtualDisk}. */
   static Class<?> bindingClass(String typeName) {
      String name = BINDING + typeName;
      while (true) {
         try {
            return Class.forName(name, false, JsonMapping.class.getClassLoader());
         } catch (ClassNotFoundException e) {
            int dot = name.lastIndexOf('.');
            if (dot < BINDING.length()) {
               throw new IllegalArgumentException("No binding class " + typeName, e);
            }
            name = name.substring(0, dot) + '$' + name.substring(dot + 1);
         }
      }
   }

   /**
    * Whether a value of class c, written where {@code declared} is declared, names its class: a binding data
    * object or fault of another class than the declared one and its implementation class.
    */
   static boolean namesClass(Class<?> c, Class<?> declared) {
      return isBindingObject(c) && c != declared && c != implementation(declared);
   }

   /** Whether c is a binding data object or fault class. */
   private static boolean isBindingObject(Class<?> c) {
      return c.getName().startsWith(BINDING)
            && (DataObject.class.isAssignableFrom(c) || MethodFault.class.isAssignableFrom(c));
   }

   /** The {@code "_type"} of a binding class, e.g. {@code vim.vm.device.VirtualDisk}. */
   static String typeName(Class<?> c) {
      return c.getName().substring(BINDING.length()).replace('$', '.');
   }

   /** The implementation class {@code impl.<package>.XImpl} of a binding class X, or X itself. */
   private static Class<?> implementation(Class<?> c) {
      String name = c.getName();
      if (!name.startsWith(BINDING) || name.startsWith(BINDING + "impl.") || c.isInterface()) {
         return c;
      }
      String impl = BINDING + "impl." + name.substring(BINDING.length()).replace("$", "Impl$") + "Impl";
      try {
         Class<?> i = Class.forName(impl, false, c.getClassLoader());
         return c.isAssignableFrom(i) ? i : c;
      } catch (ClassNotFoundException e) {
         return c;
      }
   }

   private static final class TypedDeserializer extends DelegatingDeserializer {

      private static final long serialVersionUID = 1L;

      private final Class<?> declared;

      TypedDeserializer(JsonDeserializer<?> delegatee, Class<?> declared) {
         super(delegatee);
         this.declared = declared;
      }

      @Override
      protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> newDelegatee) {
         return new TypedDeserializer(newDelegatee, declared);
      }

      @Override
      public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
         JsonNode node = ctxt.readTree(p);
         Class<?> target = implementation(declared);
         if (node.isObject() && node.has(TYPE)) {
            target = bindingClass(node.get(TYPE).asText());
            node = ((ObjectNode) node).deepCopy();
            ((ObjectNode) node).remove(TYPE);
         }
         Object value;
         if (target != declared) {
            value = ctxt.readTreeAsValue(node, target);
         } else {
            JsonParser tokens = node.traverse(p.getCodec());
            tokens.nextToken();
            value = _delegatee.deserialize(tokens, ctxt);
         }
         if (value instanceof ManagedObjectReference && ((ManagedObjectReference) value).getServerGuid() == null) {
            ((ManagedObjectReference) value).setServerGuid((String) ctxt.getAttribute(GUID));
         }
         if (value instanceof MethodFault && ((MethodFault) value).getMessage() == null && node.has("message")) {
            // a fault keeps its message (Jackson gives it only to a fault class with a message constructor)
            ((MethodFault) value).setMessage(node.get("message").asText());
         }
         return value;
      }
   }

   /** Writes a binding object with its {@code "_type"} where the member's declared class is another one. */
   private static final class TypedSerializer extends StdSerializer<Object>
         implements ContextualSerializer, ResolvableSerializer {

      private static final long serialVersionUID = 1L;

      private final JsonSerializer<Object> delegate;
      private final boolean typed;

      @SuppressWarnings("unchecked")
      TypedSerializer(JsonSerializer<?> delegate, boolean typed) {
         super((Class<Object>) delegate.handledType());
         this.delegate = (JsonSerializer<Object>) delegate;
         this.typed = typed;
      }

      @Override
      public void resolve(SerializerProvider provider) throws JsonMappingException {
         if (delegate instanceof ResolvableSerializer) {
            ((ResolvableSerializer) delegate).resolve(provider);
         }
      }

      @Override
      public JsonSerializer<?> createContextual(SerializerProvider provider, BeanProperty property)
            throws JsonMappingException {
         JsonSerializer<?> contextual = delegate instanceof ContextualSerializer
               ? ((ContextualSerializer) delegate).createContextual(provider, property) : delegate;
         JavaType declared = property == null ? null : property.getType();
         if (declared != null && declared.isContainerType()) {
            declared = declared.getContentType();
         }
         boolean typed = declared != null && namesClass(handledType(), declared.getRawClass());
         return new TypedSerializer(typed ? contextual.unwrappingSerializer(NameTransformer.NOP) : contextual, typed);
      }

      @Override
      public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
         if (!typed) {
            delegate.serialize(value, gen, provider);
            return;
         }
         gen.writeStartObject(value);
         gen.writeStringField(TYPE, typeName(value.getClass()));
         delegate.serialize(value, gen, provider);
         gen.writeEndObject();
      }
   }

   private static final class UntypedDeserializer extends StdDeserializer<Object> {

      private static final long serialVersionUID = 1L;

      UntypedDeserializer() {
         super(Object.class);
      }

      @Override
      public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
         return plain(ctxt.readTree(p), ctxt);
      }

      private Object plain(JsonNode node, DeserializationContext ctxt) throws IOException {
         if (node.isObject()) {
            if (node.has(TYPE) && PRIMITIVES.containsKey(node.get(TYPE).asText())) {
               return ctxt.readTreeAsValue(node.path("value"), PRIMITIVES.get(node.get(TYPE).asText()));
            } else if (node.has(TYPE)) {
               return ctxt.readTreeAsValue(node, bindingClass(node.get(TYPE).asText()));
            }
            if (node.has("type") && node.has("value") && node.size() == (node.has(GUID) ? 3 : 2)) {
               return ctxt.readTreeAsValue(node, ManagedObjectReference.class);
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
               Map.Entry<String, JsonNode> e = it.next();
               map.put(e.getKey(), plain(e.getValue(), ctxt));
            }
            return map;
         }
         if (node.isArray()) {
            Class<?> element = node.size() > 0 && node.get(0).has(TYPE)
                  ? bindingClass(node.get(0).get(TYPE).asText()) : Object.class;
            Object values = Array.newInstance(element, node.size());
            for (int i = 0; i < node.size(); i++) {
               Array.set(values, i, plain(node.get(i), ctxt));
            }
            return values;
         }
         if (node.isNull()) {
            return null;
         }
         return node.isNumber() ? node.numberValue() : node.isBoolean() ? node.booleanValue() : node.asText();
      }
   }
}
