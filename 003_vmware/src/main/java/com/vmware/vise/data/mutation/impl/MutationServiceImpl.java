package com.vmware.vise.data.mutation.impl;

import com.vmware.vise.core.model.EntitySpecPair;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.common.MappingUtil;
import com.vmware.vise.data.mutation.MutationMapping;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.type;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The mutation service. It indexes the public mutation methods of each registered
 * provider by operation name and by the class of the spec they take, and
 * dispatches each call on the spec's class (its superclasses and interfaces
 * included, the most specific first). Among the methods for one spec class, the
 * one whose target parameter fits the given target best is called, first among the
 * methods whose {@link type} names the target's type, then among those without one;
 * a provider method that takes the spec only is called without the target.
 * A remove with a null spec goes to a remove method that takes the target only. The deferred
 * operations (named {@code ...Deferred}) take the schedule of the mutation after the spec.
 * A method marked {@link MutationMapping} changes (apply...) or validates (validate...) a property
 * of objects of a type instead.
 */
public class MutationServiceImpl implements MutationService {
   private static final Log _logger = LogFactory.getLog(MutationServiceImpl.class);

   static final String APPLY = "apply";
   static final String ADD = "add";
   static final String REMOVE = "remove";
   static final String VALIDATE = "validate";
   static final String APPLY_ON_MULTI_ENTITY = "applyOnMultiEntity";
   static final String ADD_MULTI = "addMulti";

   /** The suffix of the operations whose last parameter is the schedule of the mutation. */
   private static final String DEFERRED = "Deferred";

   /** The operations that return validation results. */
   private static final Set<String> VALIDATIONS = new HashSet<String>(
         Arrays.asList(VALIDATE, "validateOnMultiEntity", "validateMultiSpec"));
   /** The operations that return an array of results. */
   private static final Set<String> MULTI = new HashSet<String>(Arrays.asList(APPLY_ON_MULTI_ENTITY,
         ADD_MULTI, "removeOnMultiEntity", "validateOnMultiEntity", "validateMultiSpec",
         "applyOnMultiEntityDeferred"));
   private static final Set<String> OPERATIONS = new HashSet<String>(Arrays.asList(APPLY, ADD, REMOVE,
         VALIDATE, APPLY_ON_MULTI_ENTITY, ADD_MULTI, "removeOnMultiEntity", "validateOnMultiEntity",
         "validateMultiSpec", "applyMultiSpec", "addDeferred", "applyDeferred",
         "applyOnMultiEntityDeferred"));

   /** The value of an argument that does not fit its parameter. */
   private static final Object NO_MATCH = new Object();

   /** operation -> spec class -> provider methods */
   private final Map<String, Map<Class<?>, List<Handler>>> _handlers =
         new ConcurrentHashMap<String, Map<Class<?>, List<Handler>>>();
   /** The provider methods marked {@link MutationMapping} */
   private final List<Handler> _propertyHandlers = new CopyOnWriteArrayList<Handler>();
   /** Gives the targets' types; null when they are not known. */
   private final ObjectReferenceService _objectReferenceService;

   public MutationServiceImpl() {
      this(null);
   }

   public MutationServiceImpl(ObjectReferenceService objectReferenceService) {
      _objectReferenceService = objectReferenceService;
   }

   /** A provider method that serves one operation for one spec class. */
   private static final class Handler {
      final Object provider;
      final Method method;
      /** The target parameter's type, null when the method takes the spec only. */
      final Class<?> targetType;
      final Class<?> specType;
      /** The resource types of the target that the method's {@link type} names, null for any. */
      final Set<String> types;

      Handler(Object provider, Method method) {
         this.provider = provider;
         this.method = method;
         Class<?>[] params = method.getParameterTypes();
         int specIndex = params.length - (method.getName().endsWith(DEFERRED) ? 2 : 1);
         this.targetType = specIndex == 1 ? params[0] : null;
         this.specType = params[Math.max(specIndex, 0)];
         type annotation = method.getAnnotation(type.class);
         this.types = annotation == null ? null
               : new HashSet<String>(Arrays.asList(annotation.value().trim().split("\\s*,\\s*")));
         method.trySetAccessible();
      }

      @Override
      public String toString() {
         return method.getDeclaringClass().getName() + "." + method.getName()
               + Arrays.toString(method.getParameterTypes());
      }
   }

   /**
    * Indexes the mutation methods of a provider. Where a method for the same
    * operation, target type (its parameter's class and its {@link type}) and spec class is
    * already registered, the first one stays and the new one is ignored.
    */
   public synchronized void register(Object provider) {
      for (Method method : provider.getClass().getMethods()) {
         if (method.isAnnotationPresent(MutationMapping.class)) {
            _propertyHandlers.add(new Handler(provider, method));
            continue;
         }
         if (!isMutationMethod(method)) {
            continue;
         }
         Handler handler = new Handler(provider, method);
         List<Handler> handlers = _handlers
               .computeIfAbsent(method.getName(), k -> new ConcurrentHashMap<Class<?>, List<Handler>>())
               .computeIfAbsent(handler.specType, k -> new CopyOnWriteArrayList<Handler>());
         Handler existing = null;
         for (Handler h : handlers) {
            if (h.targetType == handler.targetType && Objects.equals(h.types, handler.types)) {
               existing = h;
            }
         }
         if (existing != null) {
            _logger.warn("Mutation method " + handler + " ignored: " + existing
                  + " already serves it.");
            continue;
         }
         handlers.add(handler);
         if (_logger.isDebugEnabled()) {
            _logger.debug("Registered mutation method " + handler);
         }
      }
   }

   /**
    * Removes all the methods of a provider.
    */
   public synchronized void unregister(Object provider) {
      _propertyHandlers.removeIf(h -> h.provider == provider);
      for (Map<Class<?>, List<Handler>> bySpec : _handlers.values()) {
         for (List<Handler> handlers : bySpec.values()) {
            handlers.removeIf(h -> h.provider == provider);
         }
      }
   }

   private static boolean isMutationMethod(Method method) {
      int specIndex = method.getParameterCount() - (method.getName().endsWith(DEFERRED) ? 2 : 1);
      if (!OPERATIONS.contains(method.getName()) || Modifier.isStatic(method.getModifiers())
            || method.isBridge() || specIndex < 0 || specIndex > 1) {
         return false;
      }
      Class<?> type = method.getReturnType();
      boolean multi = MULTI.contains(method.getName());
      if (multi != type.isArray()) {
         return false;
      }
      if (multi) {
         type = type.getComponentType();
      }
      return VALIDATIONS.contains(method.getName())
            ? com.vmware.vise.core.model.ValidationResult.class.isAssignableFrom(type)
            : com.vmware.vise.core.model.OperationResult.class.isAssignableFrom(type);
   }

   @Override
   public OperationResult apply(Object target, Object spec) {
      return toOperationResult(invoke(APPLY, target, spec), target);
   }

   @Override
   public OperationResult add(Object spec) {
      return toOperationResult(invoke(ADD, null, spec), null);
   }

   @Override
   public OperationResult[] addMulti(Object[] specs) {
      if (specs != null && find(ADD_MULTI, null, specs) != null) {
         return toOperationResults(invoke(ADD_MULTI, null, specs), null);
      }
      OperationResult[] results = new OperationResult[specs == null ? 0 : specs.length];
      for (int i = 0; i < results.length; i++) {
         results[i] = add(specs[i]);
      }
      return results;
   }

   @Override
   public OperationResult remove(Object target, Object spec) {
      return toOperationResult(invoke(REMOVE, target, spec), target);
   }

   @Override
   public OperationResult[] applyMulti(EntitySpecPair[] entitySpecPairs) {
      OperationResult[] results =
            new OperationResult[entitySpecPairs == null ? 0 : entitySpecPairs.length];
      for (int i = 0; i < results.length; i++) {
         results[i] = apply(entitySpecPairs[i].entity, entitySpecPairs[i].spec);
      }
      return results;
   }

   @Override
   public OperationResult[] applyOnMultiEntity(Object[] targets, Object spec) {
      if (targets != null && find(APPLY_ON_MULTI_ENTITY, targets, spec) != null) {
         return toOperationResults(invoke(APPLY_ON_MULTI_ENTITY, targets, spec), targets);
      }
      OperationResult[] results = new OperationResult[targets == null ? 0 : targets.length];
      for (int i = 0; i < results.length; i++) {
         results[i] = apply(targets[i], spec);
      }
      return results;
   }

   @Override
   public ValidationResult validate(Object target, Object spec) {
      Object result = invoke(VALIDATE, target, spec);
      if (result == null || result instanceof ValidationResult) {
         return (ValidationResult) result;
      }
      if (result instanceof Exception) {
         ValidationResult error = new ValidationResult();
         error.entity = target;
         error.error = (Exception) result;
         return error;
      }
      com.vmware.vise.core.model.ValidationResult old =
            (com.vmware.vise.core.model.ValidationResult) result;
      ValidationResult converted = new ValidationResult();
      converted.entity = old.entity;
      converted.result = old.result;
      converted.error = old.error;
      return converted;
   }

   Object invoke(String operation, Object target, Object spec) {
      return mutate(operation, target, spec, null);
   }

   /**
    * @return whether a provider method serves the operation for the spec class with its target
    *       given as a plain id (a String parameter, e.g. 024's client tasks by their key)
    */
   public boolean takesPlainId(String operation, String specClass) {
      for (List<Handler> handlers : _handlers.getOrDefault(operation, Map.of()).values()) {
         for (Handler h : handlers) {
            if (h.targetType == String.class && h.specType.getName().equals(specClass)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Calls the provider method that serves the operation for the spec; so runs the
    * operations the interface does not name (removeOnMultiEntity, validateOnMultiEntity,
    * validateMultiSpec, applyMultiSpec, addDeferred, applyDeferred,
    * applyOnMultiEntityDeferred).
    *
    * @param target the target, an array of them for an operation on several; null for none
    * @param schedule the schedule of a deferred operation, else not used
    * @return what the method returned, or the exception that stopped it or that
    *       tells that no provider serves the spec
    */
   public Object mutate(String operation, Object target, Object spec, Object schedule) {
      Handler handler = find(operation, target, spec);
      if (handler == null) {
         String what = spec != null ? spec.getClass().getName() : "a null spec";
         _logger.warn("No mutation provider serves " + operation + " for " + what);
         return new UnsupportedOperationException(
               "No mutation provider serves " + operation + " for " + what);
      }
      Object[] args;
      if (spec == null) {
         args = new Object[] { adapt(handler.specType, target) };
      } else if (handler.targetType == null) {
         args = new Object[] { adapt(handler.specType, spec) };
      } else {
         args = new Object[] { adapt(handler.targetType, target), adapt(handler.specType, spec) };
      }
      if (operation.endsWith(DEFERRED)) {
         args = Arrays.copyOf(args, args.length + 1);
         args[args.length - 1] = schedule;
      }
      return call(handler, args);
   }

   /**
    * Calls the provider method marked {@link MutationMapping} whose type and property
    * templates match the target's type and the property, and whose name starts with the
    * operation ("apply" or "validate"). It takes the target, the property's parameter
    * when one is given, the value, and the variables of the templates that its
    * parameters name ({@link com.vmware.vise.data.common.PathParam}).
    *
    * @return what the method returned, or the exception that stopped it or that
    *       tells that no provider serves the property
    */
   public Object mutateProperty(String operation, Object target, String type, String property,
         Object parameter, Object value) {
      for (Handler handler : _propertyHandlers) {
         MutationMapping mapping = handler.method.getAnnotation(MutationMapping.class);
         Map<String, Object> variables = new HashMap<String, Object>();
         if (handler.method.getName().startsWith(operation) && MappingUtil.matchesMapping(
               mapping.type(), mapping.property(), type, property, variables)) {
            Object[] given = parameter != null
                  ? new Object[] { target, parameter, value } : new Object[] { target, value };
            return call(handler, MappingUtil.resolveArgs(handler.method, given, variables));
         }
      }
      _logger.warn("No mutation provider serves " + operation + " of " + type + "/" + property);
      return new UnsupportedOperationException(
            "No mutation provider serves " + operation + " of " + type + "/" + property);
   }

   private static Object call(Handler handler, Object[] args) {
      try {
         return handler.method.invoke(handler.provider, args);
      } catch (InvocationTargetException e) {
         Throwable cause = e.getCause();
         if (cause instanceof Error) {
            throw (Error) cause;
         }
         _logger.error("Mutation " + handler + " failed", cause);
         return cause;
      } catch (IllegalArgumentException e) {
         // a value that does not fit the method's parameter
         return e;
      } catch (IllegalAccessException e) {
         throw new IllegalStateException("Cannot call " + handler, e);
      }
   }

   /**
    * Finds the method for the operation and the spec's class; for a null spec, a
    * method that takes the target only.
    */
   private Handler find(String operation, Object target, Object spec) {
      Map<Class<?>, List<Handler>> bySpec = _handlers.get(operation);
      if (bySpec == null) {
         return null;
      }
      if (spec == null) {
         if (target == null) {
            return null;
         }
         for (Class<?> type : hierarchy(target.getClass())) {
            for (Handler h : bySpec.getOrDefault(type, List.of())) {
               if (h.targetType == null) {
                  return h;
               }
            }
         }
         return null;
      }
      for (Class<?> type : hierarchy(spec.getClass())) {
         Handler handler = pick(bySpec.getOrDefault(type, List.of()), target);
         if (handler != null) {
            return handler;
         }
      }
      return null;
   }

   /**
    * Picks the method whose target parameter fits the target most closely, first among
    * those whose {@link type} names the target's type, then among those without a type; a
    * method that takes no target serves when none fits.
    */
   private Handler pick(List<Handler> handlers, Object target) {
      String targetType = typeOf(target);
      Handler typed = null;
      Handler untyped = null;
      Handler specOnly = null;
      for (Handler h : handlers) {
         if (h.targetType == null) {
            specOnly = h;
         } else if (adapt(h.targetType, target) == NO_MATCH) {
            continue;
         } else if (h.types == null) {
            untyped = closer(untyped, h);
         } else if (h.types.contains(targetType)) {
            typed = closer(typed, h);
         }
      }
      if (target == null && specOnly != null) {
         return specOnly;
      }
      return typed != null ? typed : untyped != null ? untyped : specOnly;
   }

   /** @return the one of the two whose target parameter's class is the more specific */
   private static Handler closer(Handler best, Handler h) {
      return best == null || best.targetType.isAssignableFrom(h.targetType) ? h : best;
   }

   /** @return the resource type of the target, of the first one of an array of them */
   private String typeOf(Object target) {
      if (target instanceof Object[]) {
         target = ((Object[]) target).length > 0 ? ((Object[]) target)[0] : null;
      }
      return target == null || _objectReferenceService == null
            ? null : _objectReferenceService.getResourceObjectType(target);
   }

   /** The class, then its superclasses and interfaces, nearest first. */
   private static Set<Class<?>> hierarchy(Class<?> type) {
      Set<Class<?>> result = new LinkedHashSet<Class<?>>();
      Deque<Class<?>> queue = new ArrayDeque<Class<?>>();
      queue.add(type);
      while (!queue.isEmpty()) {
         Class<?> c = queue.poll();
         if (result.add(c)) {
            if (c.getSuperclass() != null) {
               queue.add(c.getSuperclass());
            }
            queue.addAll(Arrays.asList(c.getInterfaces()));
         }
      }
      return result;
   }

   /**
    * Returns the value as the parameter type takes it: as it is when it fits, an
    * Object[] copied into an array of the parameter's type when its elements fit,
    * else {@link #NO_MATCH}.
    */
   private static Object adapt(Class<?> type, Object value) {
      if (value == null) {
         return type.isPrimitive() ? NO_MATCH : null;
      }
      if (type.isInstance(value)) {
         return value;
      }
      if (type.isArray() && value instanceof Object[]) {
         Object[] values = (Object[]) value;
         Object typed = Array.newInstance(type.getComponentType(), values.length);
         for (int i = 0; i < values.length; i++) {
            if (values[i] != null && !type.getComponentType().isInstance(values[i])) {
               return NO_MATCH;
            }
            Array.set(typed, i, values[i]);
         }
         return typed;
      }
      return NO_MATCH;
   }

   private static OperationResult toOperationResult(Object result, Object target) {
      if (result == null || result instanceof OperationResult) {
         return (OperationResult) result;
      }
      OperationResult converted = new OperationResult();
      if (result instanceof Throwable) {
         converted.entity = target;
         converted.error = result instanceof Exception
               ? (Exception) result : new RuntimeException((Throwable) result);
         return converted;
      }
      com.vmware.vise.core.model.OperationResult old =
            (com.vmware.vise.core.model.OperationResult) result;
      converted.entity = old.entity;
      converted.error = old.error;
      converted.result = old.result;
      converted.task = old.task;
      converted.effect = old.effect;
      return converted;
   }

   private static OperationResult[] toOperationResults(Object results, Object[] targets) {
      if (results == null || results instanceof OperationResult[]) {
         return (OperationResult[]) results;
      }
      if (results instanceof Throwable) {
         return new OperationResult[] { toOperationResult(results, targets) };
      }
      Object[] old = (Object[]) results;
      OperationResult[] converted = new OperationResult[old.length];
      for (int i = 0; i < old.length; i++) {
         converted[i] = toOperationResult(old[i], null);
      }
      return converted;
   }
}
