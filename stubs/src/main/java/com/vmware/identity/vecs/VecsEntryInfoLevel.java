// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.vecs;

/** How much of an entry is read. */
public enum VecsEntryInfoLevel {
   ENTRY_INFO_LEVEL_2
}
