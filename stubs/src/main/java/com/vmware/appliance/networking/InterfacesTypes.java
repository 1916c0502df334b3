// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.networking;

public class InterfacesTypes {
   public static class InterfaceInfo {
   }
   public enum InterfaceStatus {
      down;
   }
}
