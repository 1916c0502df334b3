// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.client;

import java.io.Closeable;

import com.vmware.vapi.bindings.Service;

/** A client of one vAPI endpoint; hands out the stubs of its services. */
public interface ApiClient extends Closeable {
   <T extends Service> T createStub(Class<T> serviceClass);
}
