// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class InternetScsiHba {
   public static class AuthenticationProperties {
   }
   public static class DigestCapabilities {
   }
   public static class DigestProperties {
   }
   public static class DiscoveryProperties {
   }
   public static class IPCapabilities {
   }
   public static class IPProperties {
   }
   public static class IscsiIpv6Address {
      public enum AddressConfigurationType {
         ;
      }
   }
   public static class NetworkBindingSupportType {
   }
   public static class ParamValue {
   }
   public static class SendTarget {
   }
   public static class StaticTarget {
   }
   public static class TargetSet {
   }
}
