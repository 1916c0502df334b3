// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.websso.client;

public class SingleLogoutService {

   private final String location;
   private final String binding;

   public SingleLogoutService(String location, String binding) {
      this.location = location;
      this.binding = binding;
   }

   public String getLocation() {
      return location;
   }

   public String getBinding() {
      return binding;
   }
}
