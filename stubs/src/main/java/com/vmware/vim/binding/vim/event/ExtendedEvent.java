// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("ExtendedEvent")
public class ExtendedEvent extends Event {
   public KeyAnyValue[] data;
   public String eventTypeId;
   public ManagedObjectReference managedObject;
   public String message;
}
