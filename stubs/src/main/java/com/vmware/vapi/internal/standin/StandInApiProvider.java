// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.internal.standin;

import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DoubleValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The provider of a connection to a stand-in vAPI endpoint: an operation is answered by the inventory
 * object {@code <service id>:<first field of its input>} where the first field is a text the inventory
 * holds such an object of, else by {@code <service id>:*} (see {@link VapiStandIn}), the answer read
 * as a data value; an answer
 * object with {@code "_type"} is an error of that type id. Without an answer the output is an unset
 * optional. Every operation is journaled.
 */
public class StandInApiProvider implements ApiProvider {
   private static final String TYPE = "_type";

   private final String endpoint;

   public StandInApiProvider(String endpoint) {
      this.endpoint = endpoint;
   }

   public String getEndpoint() {
      return endpoint;
   }

   @Override
   public void invoke(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
         AsyncHandle<MethodResult> asyncHandle) {
      ManagedObjectReference object = VapiStandIn.object(serviceId, firstField(input));
      JsonNode answer = VapiStandIn.answer(object, operationId);
      VapiStandIn.journal(object, operationId, new Object[] { input }, answer);
      if (answer != null && answer.has(TYPE)) {
         ErrorValue error = new ErrorValue(answer.get(TYPE).asText());
         fill(error, answer);
         asyncHandle.setResult(MethodResult.newErrorResult(error));
      } else {
         asyncHandle.setResult(MethodResult.newResult(toDataValue(answer)));
      }
   }

   private static Object[] firstField(DataValue input) {
      if (input instanceof StructValue) {
         for (String field : ((StructValue) input).getFieldNames()) {
            DataValue value = ((StructValue) input).getField(field);
            return new Object[] { value instanceof StringValue ? ((StringValue) value).getValue() : value };
         }
      }
      return new Object[0];
   }

   /** A JSON value as a data value: an object as a structure, an array as a list, null as unset. */
   public static DataValue toDataValue(JsonNode node) {
      if (node == null || node.isNull()) {
         return new OptionalValue();
      }
      if (node.isBoolean()) {
         return BooleanValue.getInstance(node.booleanValue());
      }
      if (node.isIntegralNumber()) {
         return new IntegerValue(node.longValue());
      }
      if (node.isNumber()) {
         return new DoubleValue(node.doubleValue());
      }
      if (node.isArray()) {
         ListValue list = new ListValue();
         node.forEach(e -> list.add(toDataValue(e)));
         return list;
      }
      if (node.isObject()) {
         StructValue struct = new StructValue("struct");
         fill(struct, node);
         return struct;
      }
      return new StringValue(node.asText());
   }

   private static void fill(StructValue struct, JsonNode node) {
      for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
         Map.Entry<String, JsonNode> e = it.next();
         if (!TYPE.equals(e.getKey())) {
            struct.setField(e.getKey(), toDataValue(e.getValue()));
         }
      }
   }
}
