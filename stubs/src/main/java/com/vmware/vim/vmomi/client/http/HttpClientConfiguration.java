// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client.http;

import java.util.concurrent.Executor;

import com.vmware.vim.vmomi.client.ClientConfiguration;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;

/** The settings of a client over HTTP, including the hooks called around each invocation. */
public class HttpClientConfiguration implements ClientConfiguration {

   private HttpConfiguration httpConfiguration;
   private Executor executor;
   private RequestContextProvider requestContextProvider;
   private ResultInterceptor resultInterceptor;
   private InvocationInterceptor invocationInterceptor;

   /** Creates configurations. */
   public static final class Factory {

      private Factory() {
      }

      public static HttpClientConfiguration newInstance() {
         return new HttpClientConfiguration();
      }
   }

   public HttpConfiguration getHttpConfiguration() {
      return httpConfiguration;
   }

   public void setHttpConfiguration(HttpConfiguration httpConfiguration) {
      this.httpConfiguration = httpConfiguration;
   }

   public Executor getExecutor() {
      return executor;
   }

   public void setExecutor(Executor executor) {
      this.executor = executor;
   }

   public RequestContextProvider getRequestContextProvider() {
      return requestContextProvider;
   }

   public void setRequestContextProvider(RequestContextProvider requestContextProvider) {
      this.requestContextProvider = requestContextProvider;
   }

   public ResultInterceptor getResultInterceptor() {
      return resultInterceptor;
   }

   public void setResultInterceptor(ResultInterceptor resultInterceptor) {
      this.resultInterceptor = resultInterceptor;
   }

   public InvocationInterceptor getInvocationInterceptor() {
      return invocationInterceptor;
   }

   public void setInvocationInterceptor(InvocationInterceptor invocationInterceptor) {
      this.invocationInterceptor = invocationInterceptor;
   }
}
