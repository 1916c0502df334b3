// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.data;

/** A structure that reports an error; its name is the error's type id. */
public class ErrorValue extends StructValue {
   public ErrorValue(String name) {
      super(name);
   }
}
