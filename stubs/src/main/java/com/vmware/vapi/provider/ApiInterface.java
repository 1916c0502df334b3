// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.provider;

import com.vmware.vapi.data.DataValue;

/** A service that a local provider carries out. */
public interface ApiInterface {
   /** The id of the service, e.g. {@code com.vmware.vapi.metadata.metamodel.component}. */
   String getIdentifier();

   /** The output of an operation of the service for that input; null when it has no such operation. */
   DataValue invoke(String operationId, DataValue input);
}
