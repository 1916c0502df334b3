// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.std.errors;

public class AlreadyExists extends RuntimeException {
}
