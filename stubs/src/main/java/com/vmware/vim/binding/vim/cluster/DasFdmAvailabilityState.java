// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

public enum DasFdmAvailabilityState {
   connectedToMaster, election, fdmUnreachable, hostDown, initializationError, master, networkIsolated, networkPartitionedFromMaster, retry, uninitializationError, uninitialized;
}
