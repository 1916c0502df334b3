// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.authz;

public class Principal {
   public static class Type {
   }
}
