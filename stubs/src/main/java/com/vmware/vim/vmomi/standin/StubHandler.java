// Stands in for the manager server and the maker's other remote services: answers the calls of a stub.
package com.vmware.vim.vmomi.standin;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

/**
 * The handler of a stub proxy: a property getter reads the inventory, any other method is journaled and
 * answered as {@link Inventory} and {@link Operations} describe; a list view's {@code reset} and
 * {@code modify} also change its {@code view}. A last parameter of type {@link Future} makes the call
 * asynchronous: the answer (or fault) completes that future. The client's invocation interceptor, request
 * context provider and result interceptor are called around each call.
 */
class StubHandler implements InvocationHandler {

   /** The methods named {@code create...} that run as tasks. */
   private static final Set<String> CREATING_TASKS = Set.of("createVm", "createSnapshot", "createSecondary",
         "createSecondaryEx", "createDistributedVirtualSwitch", "createIso", "createRuleWithTransform");
   /** The methods that give an object at once though their names do not say so. */
   private static final Set<String> NOT_TASKS = Set.of("evcManager");

   final StandInClient client;
   final ManagedObjectReference ref;
   private volatile RequestContext requestContext;

   StubHandler(StandInClient client, ManagedObjectReference ref) {
      this.client = client;
      this.ref = ref;
   }

   @Override
   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (method.getDeclaringClass() == Object.class) {
         switch (method.getName()) {
            case "equals":
               return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                     && Proxy.getInvocationHandler(args[0]) instanceof StubHandler
                     && ref.equals(((StubHandler) Proxy.getInvocationHandler(args[0])).ref);
            case "hashCode":
               return ref.hashCode();
            default:
               return ref.getType() + ":" + ref.getValue();
         }
      }
      if (method.getName().equals("_getRef")) {
         return ref;
      }
      if (method.getName().equals("_setRequestContext")) {
         requestContext = (RequestContext) args[0];
         return null;
      }
      Object[] callArgs = args == null ? new Object[0] : args;
      Type resultType = method.getGenericReturnType();
      Future<Object> future = null;
      int last = callArgs.length - 1;
      if (last >= 0 && Future.class.isAssignableFrom(method.getParameterTypes()[last])) {
         @SuppressWarnings("unchecked")
         Future<Object> f = (Future<Object>) callArgs[last];
         future = f;
         callArgs = Arrays.copyOf(callArgs, last);
         Type p = method.getGenericParameterTypes()[last];
         resultType = p instanceof ParameterizedType ? ((ParameterizedType) p).getActualTypeArguments()[0]
               : Object.class;
      }
      HttpClientConfiguration conf = client.getConfiguration();
      InvocationContext context = new InvocationContext(
            VmodlTypeMap.Factory.getTypeMap().getManagedMethod(method), client.getBinding());
      if (conf.getRequestContextProvider() != null) {
         conf.getRequestContextProvider().getRequestContext(context);
      }
      InvocationInterceptor interceptor = client.getBinding().getInvocationInterceptor();
      ResultInterceptor resultInterceptor = conf.getResultInterceptor();
      if (interceptor != null) {
         interceptor.beginInvocation(context);
      }
      boolean ok = false;
      try {
         Object result = answer(method, callArgs, resultType);
         if (resultInterceptor != null) {
            result = resultInterceptor.handleReturnVal(result, context);
         }
         ok = true;
         if (future == null) {
            return result;
         }
         future.set(result);
         return null;
      } catch (Exception e) {
         Exception fault = resultInterceptor != null ? resultInterceptor.handleSoapFault(e, context) : e;
         if (future == null) {
            throw fault;
         }
         future.setException(fault);
         return null;
      } finally {
         if (interceptor != null) {
            interceptor.completeInvocation(context, ok);
         }
      }
   }

   /** The answer of a call: a property read for getters, else an operation. */
   Object answer(Method method, Object[] args, Type resultType) throws Exception {
      String name = method.getName();
      if (args.length == 0 && name.length() > 3 && name.startsWith("get") && resultType != void.class
            && resultType != Void.class) {
         Object value = client.inventory().read(ref, Character.toLowerCase(name.charAt(3)) + name.substring(4),
               resultType, serverGuid());
         return value == Inventory.ABSENT ? defaultValue(resultType, false) : value;
      }
      if (ref.getType().equals("ListView") && (name.equals("reset") || name.equals("modify"))) {
         client.inventory().changeView(ref, (ManagedObjectReference[]) args[0],
               name.equals("modify") ? (ManagedObjectReference[]) args[1] : null, name.equals("reset"));
      }
      return operation(method, args, resultType);
   }

   /**
    * Journals an operation and gives the inventory's answer for those arguments, the answer worked out from
    * them ({@link Operations}), the inventory's answer of the method, a completed task (of a task method)
    * or a default value.
    */
   Object operation(Method method, Object[] args, Type resultType) throws Exception {
      String name = method.getName();
      Inventory inventory = client.inventory();
      Object[] written = inventory.arguments(args, method.getParameterTypes());
      JsonNode answer = inventory.answer(ref, name, args);
      if (answer == null) {
         answer = Operations.answer(inventory, ref, name, args, serverGuid());
      }
      if (answer == null) {
         answer = inventory.answer(ref, name);
      }
      Object result;
      if (answer != null && answer.has(JsonMapping.TYPE)
            && Exception.class.isAssignableFrom(JsonMapping.bindingClass(answer.get(JsonMapping.TYPE).asText()))) {
         Exception fault = (Exception) inventory.toJava(answer, Object.class, serverGuid());
         inventory.journal(ref, name, written, fault);
         throw fault;
      } else if (answer != null) {
         result = inventory.toJava(answer, resultType, serverGuid());
      } else if (Inventory.raw(resultType) == ManagedObjectReference.class && isTaskMethod(name)) {
         result = inventory.newTask(ref, name, serverGuid());
      } else {
         result = defaultValue(resultType, true);
      }
      inventory.journal(ref, name, written, result);
      return result;
   }

   /**
    * Whether a method that returns a reference runs as a task: not one that looks an object up
    * ({@code find...}, {@code query...}, {@code retrieve...}) or makes one at once ({@code create...}, but
    * for the tasks that make machines, snapshots, switches, images and rules by transform), nor the
    * cluster's {@code evcManager}, which gives an object at once.
    */
   static boolean isTaskMethod(String name) {
      return !(name.startsWith("find") || name.startsWith("query") || name.startsWith("retrieve")
            || name.startsWith("create") && !CREATING_TASKS.contains(name) || NOT_TASKS.contains(name));
   }

   String serverGuid() {
      return ref.getServerGuid() != null ? ref.getServerGuid() : client.getServerGuid();
   }

   /** null; for primitives false or 0; with {@code emptyArrays} an empty array for array types. */
   static Object defaultValue(Type type, boolean emptyArrays) {
      Class<?> c = Inventory.raw(type);
      if (c.isArray()) {
         return emptyArrays ? Array.newInstance(c.getComponentType(), 0) : null;
      }
      if (!c.isPrimitive() || c == void.class) {
         return null;
      }
      if (c == boolean.class) {
         return false;
      }
      if (c == char.class) {
         return '\0';
      }
      return Array.get(Array.newInstance(c, 1), 0);
   }
}
