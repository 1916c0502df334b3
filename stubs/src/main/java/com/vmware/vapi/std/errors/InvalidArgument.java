// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.std.errors;

public class InvalidArgument extends Error {
   private static final long serialVersionUID = 1L;
}
