package com.vmware.vise.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.jsontype.TypeResolverBuilder;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.common.api.filters.QueryFilterRegistry;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.core.model.scheduling.ScheduledTaskSpec;
import com.vmware.vise.data.mutation.impl.MutationServiceImpl;
import com.vmware.vise.data.query.DataException;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.util.session.SessionUtil;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ResponseStatusException;

/**
 * The platform's own HTTP endpoints, in JSON, on the session of the request:
 * <ul>
 * <li>{@code GET /data/properties/{id}?properties=a,b} reads properties of an object by its id
 * (e.g. {@code urn:vmomi:HostSystem:host-12:<serverGuid>}); with
 * {@code &relation=r&targetType=T} it reads them of the objects of type T that the object's
 * relation r leads to; {@code &parameters=[{"propertyName": "a", "parameter": ...}]} gives the
 * properties' parameters. Answer: {@code {"id": ..., "properties": {...}}}, or a list of
 * them; a property whose provider failed is left out of {@code properties} and its failure given
 * in {@code "errors": {"a": ...}} (HTTP 500 with the error when no property is answered).</li>
 * <li>{@code GET /data/list?model=M&properties=a,b&filter=f&object={id}} reads properties of the
 * objects of a model of the query library that the named query filter, built for the object (and
 * for {@code &parameters=p,q} where the filter takes more arguments), keeps; without a filter, of
 * the object itself. Answer: a list of
 * {@code {"id": ..., "properties": {...}}}.</li>
 * <li>{@code POST /mutation/{apply|add|remove|validate|applyOnMultiEntity|addMulti}?target={id}&spec={spec
 * class}} with the spec as the JSON body applies a mutation through the mutation service
 * ({@code applyOnMultiEntity} to each of several targets, {@code target} given once for each or
 * as ids separated by commas; {@code addMulti} adds each spec of a JSON array); so do the other
 * operations of the providers ({@code removeOnMultiEntity}, {@code validateOnMultiEntity},
 * {@code validateMultiSpec}, {@code applyMultiSpec}, and {@code addDeferred}, {@code applyDeferred},
 * {@code applyOnMultiEntityDeferred} with {@code &schedule=} the schedule's JSON), a spec class
 * {@code Name[]} taking a JSON array. With {@code &property=p} an apply or validate changes that
 * property of the target, the body being the new value (of the spec class, else plain JSON), with
 * {@code &parameter=} the property's parameter as JSON. Answer: the operation's result (a list of
 * them for several targets or specs).</li>
 * <li>{@code POST /remoting/{destination}/{operation}} with the arguments as a JSON array body
 * (none when empty) calls an operation of the destination's interfaces, as the UI calls the
 * services the parts give it (e.g. {@code userSessionServiceInternal/getUserSession}). Answer:
 * the operation's result (HTTP 500 with the error when it fails).</li>
 * </ul>
 * In JSON, references are their ids; a value of declared type Object is a reference when it is a
 * known id; an object's {@code "_type"} member names its class, where the declared type is Object
 * or a super class of that class. A request whose HTTP session has no signed-in user session is
 * refused (HTTP 401).
 */
@Controller
public class PlatformEndpoints {
   private static final String TYPE = "_type";
   private static final String OWN_PACKAGES = "com.vmware.";
   private static final String ADD_MULTI = "addMulti";

   private final DataService _dataService;
   private final ObjectReferenceService _objectReferenceService;
   private final MutationServiceImpl _mutationService;
   private final Map<String, Object> _destinations;
   private final QueryFilterRegistry _queryFilters;
   private final ObjectMapper _json;

   public PlatformEndpoints(DataService dataService, ObjectReferenceService objectReferenceService,
         MutationServiceImpl mutationService) {
      this(dataService, objectReferenceService, mutationService,
            Collections.<String, Object>emptyMap(), null);
   }

   /**
    * @param destinations the services the UI calls, by destination name
    * @param queryFilters the parts' query filters; null for none
    */
   public PlatformEndpoints(DataService dataService, ObjectReferenceService objectReferenceService,
         MutationServiceImpl mutationService, Map<String, Object> destinations,
         QueryFilterRegistry queryFilters) {
      _dataService = dataService;
      _objectReferenceService = objectReferenceService;
      _mutationService = mutationService;
      _destinations = destinations;
      _queryFilters = queryFilters;
      _json = newMapper();
   }

   /**
    * Runs before each endpoint: refuses a request whose HTTP session has no signed-in user session.
    */
   @ModelAttribute
   public void requireUserSession() {
      if (!SessionUtil.isValidClientId(SessionUtil.getClientId(SessionUtil.getHttpSession()))) {
         throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "No user session");
      }
   }

   @RequestMapping(value = "/data/properties/{id:.+}", method = RequestMethod.GET)
   public ResponseEntity<String> getProperties(@PathVariable("id") String id,
         @RequestParam("properties") String properties,
         @RequestParam(value = "relation", required = false) String relation,
         @RequestParam(value = "targetType", required = false) String targetType,
         @RequestParam(value = "parameters", required = false) String parameters)
         throws IOException {
      Object object = _objectReferenceService.getReference(id);
      if (object == null) {
         return answer(HttpStatus.NOT_FOUND, error("No object has the id " + id));
      }
      String[] names = properties.split(",");
      QuerySpec query;
      if (relation == null) {
         query = QueryUtil.buildQuerySpec(object, names);
      } else {
         Constraint related = QueryUtil.createRelationalConstraint(relation,
               QueryUtil.createObjectIdentityConstraint(object), true, targetType);
         query = QueryUtil.buildQuerySpec(related, names);
      }
      if (parameters != null) {
         try {
            ParameterSpec[] specs = _json.readValue(parameters, ParameterSpec[].class);
            for (PropertySpec propertySpec : query.resourceSpec.propertySpecs) {
               propertySpec.parameters = specs;
            }
         } catch (IOException e) {
            return answer(HttpStatus.BAD_REQUEST, error(e));
         }
      }
      RequestSpec request = new RequestSpec();
      request.querySpec = new QuerySpec[] { query };
      ResultSet result = _dataService.getData(request).resultSet[0];
      Map<Object, Map<String, Object>> failures = failedProperties(result.error);
      if (result.error != null && failures == null) {
         return answer(HttpStatus.INTERNAL_SERVER_ERROR, error(result.error));
      }
      List<Map<String, Object>> objects = new ArrayList<Map<String, Object>>();
      boolean answered = false;
      if (result.items != null) {
         for (ResultItem item : result.items) {
            Map<String, Object> failed = failures != null
                  ? failures.getOrDefault(item.resourceObject, Collections.emptyMap())
                  : Collections.<String, Object>emptyMap();
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            if (item.properties != null) {
               for (PropertyValue value : item.properties) {
                  if (!failed.containsKey(value.propertyName)) {
                     values.put(value.propertyName, value.value);
                  }
               }
            }
            answered |= !values.isEmpty();
            Map<String, Object> entry = new LinkedHashMap<String, Object>();
            entry.put("id", item.resourceObject);
            entry.put("properties", values);
            if (!failed.isEmpty()) {
               entry.put("errors", failed);
            }
            objects.add(entry);
         }
      }
      if (result.error != null && !answered) {
         return answer(HttpStatus.INTERNAL_SERVER_ERROR, error(result.error instanceof DataException
               ? providerFailure((DataException) result.error) : result.error));
      }
      if (relation != null) {
         return answer(HttpStatus.OK, objects);
      }
      return objects.isEmpty()
            ? answer(HttpStatus.NOT_FOUND, error("No object " + id + " with any of " + properties))
            : answer(HttpStatus.OK, objects.get(0));
   }

   @RequestMapping(value = "/data/list", method = RequestMethod.GET)
   public ResponseEntity<String> getList(@RequestParam("model") String model,
         @RequestParam("properties") String properties,
         @RequestParam(value = "filter", required = false) String filter,
         @RequestParam("object") String object,
         @RequestParam(value = "parameters", required = false) String[] parameters)
         throws IOException {
      if (_queryFilters == null) {
         return answer(HttpStatus.NOT_FOUND, error("No query filters"));
      }
      com.vmware.cis.data.api.ResultSet result;
      try {
         if (filter == null) {
            Object reference = _objectReferenceService.getReference(object);
            if (reference == null) {
               return answer(HttpStatus.NOT_FOUND, error("No object has the id " + object));
            }
            result = _queryFilters.query(model, Arrays.asList(properties.split(",")), reference);
         } else {
            result = _queryFilters.query(model, Arrays.asList(properties.split(",")), filter, object,
                  parameters);
         }
      } catch (IllegalArgumentException e) {
         return answer(HttpStatus.BAD_REQUEST, error(e));
      } catch (RuntimeException e) {
         return answer(HttpStatus.INTERNAL_SERVER_ERROR, error(e));
      }
      List<Map<String, Object>> objects = new ArrayList<Map<String, Object>>();
      for (ResourceItem item : result.getItems()) {
         Map<String, Object> values = new LinkedHashMap<String, Object>();
         for (int i = 0; i < result.getProperties().size(); i++) {
            values.put(result.getProperties().get(i), item.getPropertyValues().get(i));
         }
         Map<String, Object> entry = new LinkedHashMap<String, Object>();
         entry.put("id", item.getKey());
         entry.put("properties", values);
         objects.add(entry);
      }
      return answer(HttpStatus.OK, objects);
   }

   @RequestMapping(value = "/mutation/{operation}", method = RequestMethod.POST)
   public ResponseEntity<String> mutate(@PathVariable("operation") String operation,
         @RequestParam(value = "target", required = false) List<String> targets,
         @RequestParam(value = "spec", required = false) String specClass,
         @RequestParam(value = "property", required = false) String property,
         @RequestParam(value = "parameter", required = false) String parameter,
         @RequestParam(value = "schedule", required = false) String schedule,
         @RequestBody(required = false) String body) throws IOException {
      List<Object> targetObjects = new ArrayList<Object>();
      for (String target : targets != null ? targets : Collections.<String>emptyList()) {
         Object targetObject = _objectReferenceService.getReference(target);
         if (targetObject == null && property == null && _mutationService.takesPlainId(operation, specClass)) {
            // a provider that takes its target as a plain id gets the id itself
            targetObject = target;
         } else if (targetObject == null) {
            return answer(HttpStatus.NOT_FOUND, error("No object has the id " + target));
         }
         targetObjects.add(targetObject);
      }
      Object targetObject = targetObjects.isEmpty() ? null : targetObjects.get(0);
      Object spec = null;
      Object parameterValue = null;
      ScheduledTaskSpec scheduleSpec = null;
      if (specClass != null || property != null) {
         try {
            Class<?> type = specClass != null ? ownClass(specClass) : Object.class;
            if (ADD_MULTI.equals(operation)) {
               type = Array.newInstance(type, 0).getClass();
            }
            spec = _json.readValue(body == null || body.isEmpty() ? "{}" : body, type);
            parameterValue = parameter != null ? _json.readValue(parameter, Object.class) : null;
            scheduleSpec = schedule != null ? _json.readValue(schedule, ScheduledTaskSpec.class) : null;
         } catch (IOException | ClassNotFoundException e) {
            return answer(HttpStatus.BAD_REQUEST, error(e));
         }
      }
      Object result;
      if (property != null) {
         result = _mutationService.mutateProperty(operation, targetObject,
               _objectReferenceService.getResourceObjectType(targetObject), property, parameterValue,
               spec);
      } else if ("apply".equals(operation)) {
         result = _mutationService.apply(targetObject, spec);
      } else if ("add".equals(operation)) {
         result = _mutationService.add(spec);
      } else if ("remove".equals(operation)) {
         result = _mutationService.remove(targetObject, spec);
      } else if ("validate".equals(operation)) {
         result = _mutationService.validate(targetObject, spec);
      } else if ("applyOnMultiEntity".equals(operation)) {
         result = _mutationService.applyOnMultiEntity(targetObjects.toArray(), spec);
      } else if (ADD_MULTI.equals(operation)) {
         result = _mutationService.addMulti((Object[]) spec);
      } else {
         result = _mutationService.mutate(operation,
               operation.contains("OnMultiEntity") ? targetObjects.toArray() : targetObject, spec,
               scheduleSpec);
      }
      return answer(errorOf(result) != null ? HttpStatus.INTERNAL_SERVER_ERROR : HttpStatus.OK,
            result instanceof Throwable ? error(result) : result);
   }

   /** @return the error of a result, the first of an array of results, or the exception */
   private static Object errorOf(Object result) {
      if (result instanceof Object[]) {
         for (Object one : (Object[]) result) {
            if (errorOf(one) != null) {
               return errorOf(one);
            }
         }
      }
      return result instanceof com.vmware.vise.core.model.OperationResult
            ? ((com.vmware.vise.core.model.OperationResult) result).error
            : result instanceof com.vmware.vise.core.model.ValidationResult
                  ? ((com.vmware.vise.core.model.ValidationResult) result).error
                  : result instanceof Throwable ? result : null;
   }

   @RequestMapping(value = "/remoting/{destination}/{operation}", method = RequestMethod.POST)
   public ResponseEntity<String> call(@PathVariable("destination") String destination,
         @PathVariable("operation") String operation,
         @RequestBody(required = false) String body) throws IOException {
      Object service = _destinations.get(destination);
      if (service == null) {
         return answer(HttpStatus.NOT_FOUND, error("No destination " + destination));
      }
      JsonNode args;
      try {
         args = _json.readTree(body == null || body.isEmpty() ? "[]" : body);
      } catch (IOException e) {
         return answer(HttpStatus.BAD_REQUEST, error(e));
      }
      if (!args.isArray()) {
         return answer(HttpStatus.BAD_REQUEST, error("The arguments are not a JSON array"));
      }
      Method method = operation(service, operation, args.size());
      if (method == null) {
         return answer(HttpStatus.NOT_FOUND,
               error("No operation " + operation + " of " + destination + " takes " + args.size()
                     + " argument(s)"));
      }
      Object[] values = new Object[args.size()];
      try {
         for (int i = 0; i < values.length; i++) {
            values[i] = _json.readerFor(_json.constructType(method.getGenericParameterTypes()[i]))
                  .readValue(args.get(i));
         }
      } catch (IOException e) {
         return answer(HttpStatus.BAD_REQUEST, error(e));
      }
      try {
         return answer(HttpStatus.OK, method.invoke(service, values));
      } catch (InvocationTargetException e) {
         return answer(HttpStatus.INTERNAL_SERVER_ERROR, error(e.getCause()));
      } catch (IllegalAccessException e) {
         return answer(HttpStatus.INTERNAL_SERVER_ERROR, error(e));
      }
   }

   /**
    * @return the operation of one of the service's interfaces with that name and number of
    *       parameters, null when there is none
    */
   private static Method operation(Object service, String name, int parameterCount) {
      for (Class<?> type = service.getClass(); type != null; type = type.getSuperclass()) {
         for (Class<?> contract : type.getInterfaces()) {
            for (Method method : contract.getMethods()) {
               if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                  return method;
               }
            }
         }
      }
      return null;
   }

   /**
    * @return the failure of each property of each object that the error (a failure of some
    *       properties, or several) names, null when it names none or is not such a failure
    */
   private static Map<Object, Map<String, Object>> failedProperties(Exception error) {
      if (error == null) {
         return null;
      }
      Exception[] faults = error instanceof com.vmware.vise.core.model.CompositeException
            ? ((com.vmware.vise.core.model.CompositeException) error).getExceptions()
            : new Exception[] { error };
      Map<Object, Map<String, Object>> failures = new LinkedHashMap<Object, Map<String, Object>>();
      for (Exception fault : faults) {
         if (!(fault instanceof DataException) || ((DataException) fault).objects == null
               || ((DataException) fault).properties == null) {
            return null;
         }
         for (Object object : ((DataException) fault).objects) {
            for (String property : ((DataException) fault).properties) {
               failures.computeIfAbsent(object, o -> new LinkedHashMap<String, Object>())
                     .put(property, providerFailure((DataException) fault).rootCause);
            }
         }
      }
      return failures;
   }

   /**
    * @return the failure of the provider that failed: the innermost data failure among the
    *       causes of the error (a provider that asks the data service itself, e.g. through the
    *       query library, fails with the failure of the provider it asked), else the error
    */
   private static DataException providerFailure(DataException error) {
      DataException failure = error;
      for (Throwable cause = error.rootCause; cause != null; cause = cause.getCause()) {
         if (cause instanceof DataException) {
            failure = (DataException) cause;
         }
      }
      return failure;
   }

   private ResponseEntity<String> answer(HttpStatus status, Object value) throws IOException {
      return ResponseEntity.status(status).contentType(MediaType.APPLICATION_JSON)
            .body(_json.writeValueAsString(value));
   }

   private static Map<String, Object> error(Object error) {
      Map<String, Object> answer = new LinkedHashMap<String, Object>();
      answer.put("error", error);
      return answer;
   }

   /** A class of the product or its libraries, the only ones a request may name. */
   private static Class<?> ownClass(String name) throws ClassNotFoundException {
      if (name.endsWith("[]")) {
         return Array.newInstance(ownClass(name.substring(0, name.length() - 2)), 0).getClass();
      }
      if (!name.startsWith(OWN_PACKAGES)) {
         throw new ClassNotFoundException("Not a class of the product: " + name);
      }
      return Class.forName(name, true, PlatformEndpoints.class.getClassLoader());
   }

   private ObjectMapper newMapper() {
      SimpleModule module = new SimpleModule("platform-endpoints");
      module.addSerializer(ManagedObjectReference.class,
            new StdSerializer<ManagedObjectReference>(ManagedObjectReference.class) {
               @Override
               public void serialize(ManagedObjectReference ref, JsonGenerator gen,
                     SerializerProvider provider) throws IOException {
                  gen.writeString(_objectReferenceService.getUid(ref));
               }

               // an id names its type itself, so it goes without "_type" where a field asks for one
               @Override
               public void serializeWithType(ManagedObjectReference ref, JsonGenerator gen,
                     SerializerProvider provider, TypeSerializer typeSerializer) throws IOException {
                  serialize(ref, gen, provider);
               }
            });
      // a stub of a managed object is written as its reference, not read through its getters
      module.addSerializer(ManagedObject.class, new StdSerializer<ManagedObject>(ManagedObject.class) {
         @Override
         public void serialize(ManagedObject object, JsonGenerator gen, SerializerProvider provider)
               throws IOException {
            gen.writeString(_objectReferenceService.getUid(object._getRef()));
         }
      });
      module.addSerializer(ApiEnumeration.class, new StdSerializer<ApiEnumeration>(ApiEnumeration.class) {
         @Override
         public void serialize(ApiEnumeration value, JsonGenerator gen, SerializerProvider provider)
               throws IOException {
            gen.writeString(value.name());
         }
      });
      module.addSerializer(Throwable.class, new StdSerializer<Throwable>(Throwable.class) {
         @Override
         public void serialize(Throwable error, JsonGenerator gen, SerializerProvider provider)
               throws IOException {
            gen.writeString(error.toString());
         }
      });
      module.addDeserializer(ManagedObjectReference.class,
            new StdDeserializer<ManagedObjectReference>(ManagedObjectReference.class) {
               @Override
               public ManagedObjectReference deserialize(JsonParser p, DeserializationContext ctxt)
                     throws IOException {
                  Object ref = _objectReferenceService.getReference(p.getValueAsString());
                  if (!(ref instanceof ManagedObjectReference)) {
                     throw ctxt.weirdStringException(p.getValueAsString(),
                           ManagedObjectReference.class, "not a managed-object id");
                  }
                  return (ManagedObjectReference) ref;
               }
            });
      module.addDeserializer(Object.class, new StdDeserializer<Object>(Object.class) {
         @Override
         public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            return untyped(ctxt.readTree(p), ctxt);
         }
      });
      // an own class's value may name a subclass of it in "_type"
      module.setDeserializerModifier(new BeanDeserializerModifier() {
         @Override
         public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config,
               BeanDescription description, JsonDeserializer<?> deserializer) {
            Class<?> declared = description.getBeanClass();
            return declared.getName().startsWith(OWN_PACKAGES)
                  ? new TypedDeserializer(deserializer, declared) : deserializer;
         }
      });
      return JsonMapper.builder()
            .visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.PUBLIC_ONLY)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .serializationInclusion(JsonInclude.Include.NON_NULL)
            .addModule(module)
            .annotationIntrospector(new JacksonAnnotationIntrospector() {
               // a field's @JsonTypeInfo(CLASS) "_type" is read as every Object is (so an id is
               // the reference), and written as it says
               @Override
               public TypeResolverBuilder<?> findPropertyTypeResolver(MapperConfig<?> config,
                     AnnotatedMember member, JavaType baseType) {
                  return config instanceof DeserializationConfig ? null
                        : super.findPropertyTypeResolver(config, member, baseType);
               }

               @Override
               public TypeResolverBuilder<?> findPropertyContentTypeResolver(
                     MapperConfig<?> config, AnnotatedMember member, JavaType containerType) {
                  return config instanceof DeserializationConfig ? null
                        : super.findPropertyContentTypeResolver(config, member, containerType);
               }
            })
            .build();
   }

   /** Reads a value of an own class as the subclass its "_type" member names, if it has one. */
   private static final class TypedDeserializer extends DelegatingDeserializer {
      private static final long serialVersionUID = 1L;

      private final Class<?> _declared;

      TypedDeserializer(JsonDeserializer<?> delegatee, Class<?> declared) {
         super(delegatee);
         _declared = declared;
      }

      @Override
      protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> newDelegatee) {
         return new TypedDeserializer(newDelegatee, _declared);
      }

      @Override
      public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
         JsonNode node = ctxt.readTree(p);
         if (node.isObject() && node.has(TYPE)) {
            ObjectNode copy = ((ObjectNode) node).deepCopy();
            String type = copy.remove(TYPE).asText();
            Class<?> named;
            try {
               named = ownClass(type);
            } catch (ClassNotFoundException e) {
               throw ctxt.weirdStringException(type, Class.class, e.getMessage());
            }
            if (!_declared.isAssignableFrom(named)) {
               throw ctxt.weirdStringException(type, _declared,
                     "not a " + _declared.getName());
            }
            return ctxt.readTreeAsValue(copy, named);
         }
         JsonParser tokens = node.traverse(p.getCodec());
         tokens.nextToken();
         return _delegatee.deserialize(tokens, ctxt);
      }
   }

   /** A JSON value read where the Java type is Object. */
   private Object untyped(JsonNode node, DeserializationContext ctxt) throws IOException {
      if (node.isObject() && node.has(TYPE)) {
         ObjectNode copy = ((ObjectNode) node).deepCopy();
         String type = copy.remove(TYPE).asText();
         try {
            return ctxt.readTreeAsValue(copy, ownClass(type));
         } catch (ClassNotFoundException e) {
            throw ctxt.weirdStringException(type, Class.class, e.getMessage());
         }
      }
      if (node.isObject()) {
         Map<String, Object> map = new LinkedHashMap<String, Object>();
         for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> field = it.next();
            map.put(field.getKey(), untyped(field.getValue(), ctxt));
         }
         return map;
      }
      if (node.isArray()) {
         Object[] values = new Object[node.size()];
         for (int i = 0; i < values.length; i++) {
            values[i] = untyped(node.get(i), ctxt);
         }
         return values;
      }
      if (node.isTextual()) {
         Object ref = _objectReferenceService.getReference(node.asText());
         return ref != null ? ref : node.asText();
      }
      if (node.isNumber()) {
         return node.numberValue();
      }
      return node.isBoolean() ? (Object) node.booleanValue() : null;
   }
}
