// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.websso.client;

/** An endpoint of the service provider that receives assertions. */
public class AssertionConsumerService {
   private final String location;
   private final boolean isDefault;
   private final String binding;
   private final int index;

   public AssertionConsumerService(String location, boolean isDefault, String binding, int index) {
      this.location = location;
      this.isDefault = isDefault;
      this.binding = binding;
      this.index = index;
   }

   public String getLocation() {
      return location;
   }

   public boolean isDefault() {
      return isDefault;
   }

   public String getBinding() {
      return binding;
   }

   public int getIndex() {
      return index;
   }
}
