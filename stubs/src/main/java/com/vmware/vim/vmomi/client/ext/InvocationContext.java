// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client.ext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.core.types.ManagedMethod;

/** One invocation of a client: the method, the binding and values the hooks share. */
public class InvocationContext {

   private final ManagedMethod method;
   private final ProtocolBinding binding;
   private final Map<String, Object> objects = new ConcurrentHashMap<>();

   public InvocationContext(ManagedMethod method, ProtocolBinding binding) {
      this.method = method;
      this.binding = binding;
   }

   public ManagedMethod getMethod() {
      return method;
   }

   public ProtocolBinding getBinding() {
      return binding;
   }

   public Object getInvocationContextObject(String key) {
      return objects.get(key);
   }

   public void putInvocationContextObject(String key, Object value) {
      objects.put(key, value);
   }
}
