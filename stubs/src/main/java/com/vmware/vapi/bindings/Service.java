// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.bindings;

/** A vAPI service interface; its instances come from a {@link StubFactory}. */
public interface Service {
}
