// Stands in for the maker's library: only what this project calls.
// A plain stand-in of its SOAP server side: no SOAP is read or written.
package com.vmware.vim.vmomi.server;

import com.vmware.vim.vmomi.core.types.ManagedMethod;

/** A request as read from the wire: the method, the object it is made on and its arguments. */
public class DeserializedRequest {

   private final ManagedMethod method;
   private final Object target;
   private final Object[] arguments;

   public DeserializedRequest(ManagedMethod method, Object target, Object[] arguments) {
      this.method = method;
      this.target = target;
      this.arguments = arguments;
   }

   public ManagedMethod getMethod() {
      return method;
   }

   public Object getTarget() {
      return target;
   }

   public Object[] getArguments() {
      return arguments;
   }
}
