// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.inventory;

public class NetworkTypes {
   public static class Info {
   }
}
