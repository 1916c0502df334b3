// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.core;

public class ExecutionContext {
   public static class ApplicationData {
   }
   public static class SecurityContext {
   }
}
