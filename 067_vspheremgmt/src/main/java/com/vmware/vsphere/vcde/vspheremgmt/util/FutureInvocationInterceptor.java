/*
 * Installs itself as the interceptor behind a VMOMI client's proxy handler, so that every stub the
 * client creates is wrapped in a second dynamic proxy. Calls on that wrapped stub go to the real
 * managed object. When the last argument is a Future, that future is registered with the service
 * handle given at install time, which lets the handle cancel pending async calls when it closes.
 * setClientInterceptor must run before stubs are created, because stubs made earlier are never
 * wrapped.
 */
package com.vmware.vsphere.vcde.vspheremgmt.util;

import com.vmware.vcde.common.services.AutoCloseableFutureAware;
import com.vmware.vcloud.vlsi.core.internal.ClientInterceptor;
import com.vmware.vcloud.vlsi.core.internal.ClientInvocationHandler;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.springframework.util.ClassUtils;

/**
 * Make it easier to cancel ongoing async call when underlying
 * {@link AutoCloseableFutureAware} closes: <br>
 * <ol>
 * <li>Either call one of {@link #setClientInterceptor(Client, AutoCloseableFutureAware)}
 * <li>Then each method call will automatically produce {@link Future} registered with given
 * {@link AutoCloseableFutureAware}
 * </ol>
 *
 */
public class FutureInvocationInterceptor
   implements ClientInterceptor {
   private static final Logger logger = LoggerHelper.getLogger(FutureInvocationInterceptor.class.getName());

   /**
    * Resolved once, so that invoke can recognise createStub(Class, ManagedObjectReference) by
    * Method equality; if the method cannot be found, class initialisation fails.
    */
   private static final Method CREATE_STUB;
   static {
      try {
         CREATE_STUB = Client.class.getMethod("createStub", new Class<?>[] { Class.class,
               ManagedObjectReference.class });
      } catch (SecurityException e) {
         throw new ExceptionInInitializerError(e);
      } catch (NoSuchMethodException e) {
         throw new ExceptionInInitializerError(e);
      }
   }

   /**
    * @throws AssertionError if client is not from VMOmi
    */
   public static boolean setClientInterceptor(Client client, AutoCloseableFutureAware serviceHandle) {
      try {
         // Throws IllegalArgumentException when the client is not a proxy instance; that case is
         // handled by the catch below.
         final InvocationHandler interceptor = Proxy.getInvocationHandler(client);
         if (interceptor instanceof ClientInvocationHandler) {
            ((ClientInvocationHandler) interceptor)
                  .setClientInterceptor(new FutureInvocationInterceptor(serviceHandle));
            return true;
         } else {
            logger.warn("Not a ClientInvocationHandler: {0}",interceptor);
         }
      } catch (IllegalArgumentException e) {
         logger.warn("Not a proxy: {0}",client);
      }

      // Reached only on failure: with assertions enabled this throws AssertionError, and otherwise
      // the method returns false.
      assert false : new StringBuilder().append("Failed to add client interceptor for ").append(client.toString())
            .toString();
      return false;
   }

   private final AutoCloseableFutureAware serviceHandle;

   private FutureInvocationInterceptor(AutoCloseableFutureAware serviceHandle) {
      this.serviceHandle = serviceHandle;
   }

   @Override
   public Object invoke(Client client, Method method, Object[] args) throws Throwable {
      try {
         // Only the results of createStub are wrapped; every other client call passes straight
         // through unchanged.
         if (method.equals(CREATE_STUB)) {
            // Calls the real createStub first so that the managed object exists before it is
            // wrapped.
            final ManagedObject result = (ManagedObject) method.invoke(client, args);
            // Wrap the stub so that futures passed to its methods get registered
            return Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                  ClassUtils.getAllInterfaces(result), // include base class interfaces
                  new MethodInvocationHandler(result, serviceHandle));
         }
         return method.invoke(client, args);
      } catch (InvocationTargetException e) {
         logger.trace(e, "Error in FutureInvocationInterceptor");
         // Rethrows the cause so that callers see the target's own exception rather than the
         // reflection wrapper.
         throw e.getCause();
      }
   }

   private static class MethodInvocationHandler implements InvocationHandler {

      private final ManagedObject managedObject;
      private final AutoCloseableFutureAware serviceHandle;

      MethodInvocationHandler(ManagedObject managedObject, AutoCloseableFutureAware serviceHandle) {
         this.managedObject = managedObject;
         this.serviceHandle = serviceHandle;
      }

      @Override
      public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
         final Object result;
         try {
            result = method.invoke(managedObject, args);
         } catch (InvocationTargetException e) {
            logger.trace(e, "Error in MethodInvocationHandler");
            throw e.getCause();
         }

         // The future is registered only after the call returns normally; if the call throws, the
         // future is never registered.
         if (isAsyncMode(args)) {
            serviceHandle.registerFuture((Future) args[args.length - 1]);
         }

         return result;
      }
   }

   /**
    * True only for non-null, non-empty args whose last element is a Future: (spec, future) gives
    * true, (future, spec) gives false, and null (a no-argument method) gives false.
    */
   private static boolean isAsyncMode(Object[] args) {
      if (args != null && args.length > 0) {
         if (args[args.length - 1] instanceof Future) {
            return true;
         }
      }
      return false;
   }
}
