// Stands in for the maker's library: only what this project calls.
package com.vmware.cdc.vcenter;

public class ResourceChange {
   public static class Kind {
   }
}
