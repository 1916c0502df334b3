// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.lookup;

public class ServiceRegistration {
   public static class Endpoint {
   }
   public static class EndpointType {
   }
   public static class Filter {
   }
   public static class Info {
   }
   public static class ServiceType {
   }
}
