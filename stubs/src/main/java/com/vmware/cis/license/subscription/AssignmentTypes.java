// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.license.subscription;

public class AssignmentTypes {
   public static class Info {
   }
}
