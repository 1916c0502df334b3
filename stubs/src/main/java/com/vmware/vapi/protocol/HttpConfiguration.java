// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.protocol;

/** HTTP settings of a vAPI client: where the headers of each request come from. */
public class HttpConfiguration {
   private final HeadersProvider headersProvider;

   HttpConfiguration(HeadersProvider headersProvider) {
      this.headersProvider = headersProvider;
   }

   public HeadersProvider getHeadersProvider() {
      return headersProvider;
   }

   public static class Builder {
      private HeadersProvider headersProvider;

      public Builder setHeadersProvider(HeadersProvider headersProvider) {
         this.headersProvider = headersProvider;
         return this;
      }

      public HttpConfiguration getConfig() {
         return new HttpConfiguration(headersProvider);
      }
   }

   /** An HTTP header. */
   public interface Header {
      String getName();

      String getValue();
   }

   public static class BasicHeader implements Header {
      private final String name;
      private final String value;

      public BasicHeader(String name, String value) {
         this.name = name;
         this.value = value;
      }

      @Override
      public String getName() {
         return name;
      }

      @Override
      public String getValue() {
         return value;
      }
   }

   /** Gives the extra headers of each request. */
   public interface HeadersProvider {
      Iterable<Header> getHeaders();
   }
}
