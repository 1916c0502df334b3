// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.activity.toolkit.simple;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * Makes proxies that forward every call to their target object and register with the activity each
 * argument that is a named future of {@link #getNamedFutureType()}, under its name, so that the activity's
 * next phase waits for it.
 */
public abstract class ActivityFutureAdapter {

   private final SimpleActivity<?> activity;
   private final Map<Object, Object> targets = new ConcurrentHashMap<>();

   public ActivityFutureAdapter(SimpleActivity<?> activity) {
      this.activity = activity;
   }

   public abstract Class<?> getNamedFutureType();

   public abstract Future<?> createFuture(NamedEntity entity);

   protected Object createProxy(Class<?> type) {
      return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
         if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? proxy == args[0]
                  : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName() + " proxy";
         }
         if (args != null) {
            for (Object arg : args) {
               if (getNamedFutureType().isInstance(arg) && arg instanceof NamedEntity) {
                  activity.registerFuture(((NamedEntity) arg).getName(), createFuture((NamedEntity) arg));
               }
            }
         }
         try {
            return method.invoke(targets.get(proxy), args);
         } catch (InvocationTargetException e) {
            throw e.getCause();
         }
      });
   }

   protected void addProxy(Object proxy, Object target) {
      targets.put(proxy, target);
   }
}
