// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.identity;

public class ProvidersTypes {
   public static class ConfigType {
   }
   public static class Info {
   }
   public static class Oauth2Info {
   }
   public static class OidcInfo {
   }
   public static class Summary {
   }
}
