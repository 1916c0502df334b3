// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.provider;

/** A service that a local provider carries out. */
public interface ApiInterface {
}
