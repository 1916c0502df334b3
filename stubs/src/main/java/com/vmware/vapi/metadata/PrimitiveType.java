// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata;

/** The primitive kinds of a field type. */
public enum PrimitiveType {
   STRUCTURE
}
