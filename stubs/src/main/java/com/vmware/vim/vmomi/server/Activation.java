// Stands in for the maker's library: only what this project calls.
// A plain stand-in of its SOAP server side: no SOAP is read or written.
package com.vmware.vim.vmomi.server;

import java.lang.reflect.InvocationTargetException;

import com.vmware.vim.vmomi.server.common.Request;
import com.vmware.vim.vmomi.core.types.ManagedMethod;

/** One call received by the server: the request, the method and the object and arguments it is made on. */
public class Activation {

   private final Request request;
   private final ManagedMethod method;
   private final Object target;
   private final Object[] arguments;

   public Activation(Request request, ManagedMethod method, Object target, Object[] arguments) {
      this.request = request;
      this.method = method;
      this.target = target;
      this.arguments = arguments;
   }

   public Request getRequest() {
      return request;
   }

   public ManagedMethod getMethod() {
      return method;
   }

   /** Makes the call on the target object. */
   public Object invoke() throws Exception {
      try {
         return method.getMethod().invoke(target, arguments);
      } catch (InvocationTargetException e) {
         throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
      }
   }
}
