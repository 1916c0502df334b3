// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.client;

public class Configuration {
   public static class Builder {
   }
}
