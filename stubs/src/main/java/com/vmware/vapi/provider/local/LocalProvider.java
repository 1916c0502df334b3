// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.provider.local;

import java.util.List;

import com.vmware.vapi.ErrorValueFactory;
import com.vmware.vapi.Message;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.provider.ApiInterface;

/**
 * A provider of services in this process: an operation is carried out by the interface of its service;
 * one that no interface has ends in the standard error {@code operation_not_found}.
 */
public class LocalProvider implements ApiProvider {
   private final String name;
   private final List<ApiInterface> interfaces;

   public LocalProvider(String name, List<ApiInterface> interfaces, boolean introspection) {
      this.name = name;
      this.interfaces = interfaces;
   }

   @Override
   public void invoke(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
         AsyncHandle<MethodResult> asyncHandle) {
      for (ApiInterface service : interfaces) {
         DataValue output = service.getIdentifier().equals(serviceId) ? service.invoke(operationId, input) : null;
         if (output != null) {
            asyncHandle.setResult(MethodResult.newResult(output));
            return;
         }
      }
      String operation = serviceId + "." + operationId;
      asyncHandle.setResult(MethodResult.newErrorResult(ErrorValueFactory.buildErrorValue(
            "com.vmware.vapi.std.errors.operation_not_found",
            new Message("vapi.provider.local.operation.not.found",
                  "Operation " + operation + " is not found in " + name, operation))));
   }
}
