// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.access;

public class ShellTypes {
   public static class ShellConfig {
   }
}
