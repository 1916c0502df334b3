// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.websso.client;

public class SingleSignOnService {

   private final String location;
   private final String binding;

   public SingleSignOnService(String location, String binding) {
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
