// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.tokenservice;

/** The grant of a token exchange is not valid. */
public class InvalidGrant extends com.vmware.vapi.std.errors.Error {
   private static final long serialVersionUID = 1L;
}
