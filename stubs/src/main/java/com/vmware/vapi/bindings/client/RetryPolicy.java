// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.bindings.client;

public class RetryPolicy {
   public static class RetryContext {
   }
}
