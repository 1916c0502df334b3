// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.MethodFault;

public class EventEx extends Event {
   public String eventTypeId;
   public String severity;
   public String message;
   public KeyAnyValue[] arguments;
   public String objectType;
   public MethodFault fault;
   public void setEventTypeId(String eventTypeId) {
      this.eventTypeId = eventTypeId;
   }
   public void setArguments(KeyAnyValue[] arguments) {
      this.arguments = arguments;
   }
}
