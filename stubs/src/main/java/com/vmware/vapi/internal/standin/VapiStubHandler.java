// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.internal.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.bindings.client.RetryPolicy;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The handler of a vAPI service stub: every operation is answered and journaled as
 * {@link VapiStandIn} describes. Invocation configs are left out of the journal; an
 * {@link AsyncCallbackFuture} argument makes the call asynchronous (it is completed with the answer
 * or error). A hook runs before each operation (e.g. the HTTP headers provider of a REST client).
 * An error is offered to the retry policy of the stub configuration, and the operation is made again
 * while the policy gives a retry spec. A default method of the service interface answers for itself. An
 * operation whose execution context carries an activation id starts a task (see {@link VapiStandIn}). A create
 * operation answers a fresh id of the object it makes ({@link Creations}); the files of the library's sessions that
 * the stand-in opens follow their items ({@link LibrarySessions}); some answers are worked out from the arguments
 * ({@link Answers}); the token service's exchange answers a token of the user its subject token names
 * ({@link TokenExchanges}).
 */
public class VapiStubHandler implements InvocationHandler {

   private final Class<?> service;
   private final StubConfiguration config;
   private final Runnable beforeEachCall;

   private VapiStubHandler(Class<?> service, StubConfiguration config, Runnable beforeEachCall) {
      this.service = service;
      this.config = config;
      this.beforeEachCall = beforeEachCall;
   }

   /** A stub of a service interface with that configuration (may be null). */
   public static <T extends Service> T newStub(Class<T> service, StubConfiguration config, Runnable beforeEachCall) {
      return service.cast(Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service },
            new VapiStubHandler(service, config, beforeEachCall)));
   }

   @Override
   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (method.getDeclaringClass() == Object.class) {
         switch (method.getName()) {
            case "equals":
               return proxy == args[0];
            case "hashCode":
               return System.identityHashCode(proxy);
            default:
               return "stub of " + service.getName();
         }
      }
      if (method.isDefault()) {
         return InvocationHandler.invokeDefault(proxy, method, args);
      }
      List<Object> operationArgs = new ArrayList<>();
      AsyncCallbackFuture<Object> callback = null;
      ExecutionContext context = null;
      Type resultType = method.getGenericReturnType();
      Type[] parameterTypes = method.getGenericParameterTypes();
      Class<?>[] parameterClasses = method.getParameterTypes();
      for (int i = 0; args != null && i < args.length; i++) {
         if (AsyncCallbackFuture.class.isAssignableFrom(parameterClasses[i])) {
            @SuppressWarnings("unchecked")
            AsyncCallbackFuture<Object> cb = (AsyncCallbackFuture<Object>) args[i];
            callback = cb;
            resultType = parameterTypes[i] instanceof ParameterizedType
                  ? ((ParameterizedType) parameterTypes[i]).getActualTypeArguments()[0] : Object.class;
         } else if (parameterClasses[i] == InvocationConfig.class) {
            context = args[i] == null ? null : ((InvocationConfig) args[i]).getExecutionContext();
         } else {
            operationArgs.add(args[i]);
         }
      }
      Object[] callArgs = operationArgs.toArray();
      Object result;
      try {
         result = call(method.getName(), callArgs, resultType, context);
      } catch (RuntimeException e) {
         if (callback == null) {
            throw e;
         }
         callback.onError(e);
         return null;
      }
      if (callback == null) {
         return result;
      }
      callback.onResult(result);
      return null;
   }

   private Object call(String operation, Object[] callArgs, Type resultType, ExecutionContext context) {
      RetryPolicy retryPolicy = config == null ? null : config.getRetryPolicy();
      for (int attempt = 0;; attempt++) {
         try {
            return answer(operation, callArgs, resultType, context);
         } catch (RuntimeException e) {
            if (retryPolicy == null
                  || retryPolicy.onInvocationError(e, new RetryPolicy.RetryContext(context), attempt) == null) {
               throw e;
            }
         }
      }
   }

   private Object answer(String operation, Object[] callArgs, Type resultType, ExecutionContext context) {
      if (beforeEachCall != null) {
         beforeEachCall.run();
      }
      ManagedObjectReference object = VapiStandIn.object(service.getName(), callArgs);
      String activationId = context == null || context.retrieveApplicationData() == null ? null
            : context.retrieveApplicationData().getProperty(VapiStandIn.ACTIVATION_ID);
      JsonNode answer = Creations.answer(service.getName(), operation, callArgs);
      if (answer == null) {
         answer = TokenExchanges.answer(service.getName(), operation, callArgs);
      }
      if (answer == null) {
         answer = Answers.answer(service.getName(), operation, callArgs, LibrarySessions.answer(service.getName(),
               operation, callArgs, VapiStandIn.withActivationId(VapiStandIn.answer(object, operation), activationId)));
      }
      VapiStandIn.journal(object, operation, callArgs, answer);
      if (VapiStandIn.isError(answer)) {
         throw VapiStandIn.toError(answer);
      }
      if (activationId != null) {
         VapiStandIn.startTask(object, operation, answer, activationId);
      }
      return answer != null ? VapiStandIn.toJava(answer, resultType) : VapiStandIn.defaultValue(raw(resultType));
   }

   private static Class<?> raw(Type type) {
      if (type instanceof Class) {
         return (Class<?>) type;
      }
      if (type instanceof ParameterizedType) {
         return (Class<?>) ((ParameterizedType) type).getRawType();
      }
      return Object.class;
   }
}
