// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.data;

/** A value of the vAPI data model. */
public interface DataValue {
}
