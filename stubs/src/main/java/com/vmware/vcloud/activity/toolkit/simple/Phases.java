// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.activity.toolkit.simple;

import org.springframework.cglib.proxy.Callback;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.objenesis.ObjenesisStd;

/**
 * Names the phases of an activity class: {@code Phases.of(MyActivity.class).phaseX(a)} gives the
 * {@link Phase} that runs {@code phaseX(a)} of the activity next, with the same arguments.
 */
public final class Phases {

   private Phases() {
   }

   public static <A> A of(Class<A> activityClass) {
      Enhancer enhancer = new Enhancer();
      enhancer.setSuperclass(activityClass);
      enhancer.setCallbackType(MethodInterceptor.class);
      Class<?> proxyClass = enhancer.createClass();
      MethodInterceptor namer = (obj, method, args, proxy) -> {
         if (Phase.class.equals(method.getReturnType())) {
            return Phase.next(method, args);
         }
         switch (method.getName()) {
            case "hashCode":
               return System.identityHashCode(obj);
            case "equals":
               return obj == args[0];
            case "toString":
               return "phases of " + activityClass.getName();
            default:
               return null;
         }
      };
      Enhancer.registerStaticCallbacks(proxyClass, new Callback[] { namer });
      return activityClass.cast(new ObjenesisStd().newInstance(proxyClass));
   }
}
