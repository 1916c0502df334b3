package com.vmware.vise.vim.commons.interceptors;

import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Gives the invocation interceptor of the clients of the manager servers: one
 * that calls each of the registered interceptors in turn.
 */
public class VimAggregationInterceptorProvider {
   private final List<InvocationInterceptor> _interceptors;

   public VimAggregationInterceptorProvider() {
      this(Collections.<InvocationInterceptor>emptyList());
   }

   public VimAggregationInterceptorProvider(List<InvocationInterceptor> interceptors) {
      _interceptors = new ArrayList<InvocationInterceptor>(interceptors);
   }

   /**
    * @return the interceptor of a client, null when none is registered
    */
   public InvocationInterceptor getInvocationInterceptor() {
      if (_interceptors.isEmpty()) {
         return null;
      }
      return new InvocationInterceptor() {
         @Override
         public void beginInvocation(InvocationContext context) {
            for (InvocationInterceptor interceptor : _interceptors) {
               interceptor.beginInvocation(context);
            }
         }

         @Override
         public void completeInvocation(InvocationContext context, boolean executionSuccessful) {
            for (InvocationInterceptor interceptor : _interceptors) {
               interceptor.completeInvocation(context, executionSuccessful);
            }
         }
      };
   }
}
