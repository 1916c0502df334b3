// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * Unlike the public EventEx, this stub has no objectId, objectType or objectName fields.
 */
@wsdlName("EventEx")
public class EventEx extends Event {
   public MethodFault fault;
   public String message;
   public String eventTypeId;
   public String severity;
   public KeyAnyValue[] arguments;
   public MethodFault getFault() {
      return fault;
   }
   public void setEventTypeId(String eventTypeId) {
      this.eventTypeId = eventTypeId;
   }
   public void setArguments(KeyAnyValue[] arguments) {
      this.arguments = arguments;
   }
}
