// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata;

/** The type of a field: primitive, generic (list, optional, map) or a reference to a named type. */
public abstract class TypeInfo {
}
