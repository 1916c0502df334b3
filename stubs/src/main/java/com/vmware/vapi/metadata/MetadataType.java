// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata;

/** The kinds of metadata a component may have. */
public enum MetadataType {
   AUTHORIZATION
}
