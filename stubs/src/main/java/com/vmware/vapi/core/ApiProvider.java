// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.core;

import com.vmware.vapi.data.DataValue;

/** Something that carries out vAPI operations: the input and the result are data values. */
public interface ApiProvider {
   void invoke(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
         AsyncHandle<MethodResult> asyncHandle);
}
