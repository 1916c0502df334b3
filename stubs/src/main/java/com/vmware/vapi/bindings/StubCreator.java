// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.bindings;

/** Makes client stubs of vAPI service interfaces. */
public interface StubCreator {
   <T extends Service> T createStub(Class<T> serviceClass, StubConfiguration config);
}
