// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.protocol;

public class HttpConfiguration {
   public static class BasicHeader {
   }
   public static class Builder {
   }
   public static class Header {
   }
   public interface HeadersProvider {
   }
}
