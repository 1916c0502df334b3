// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sms.storage.replication;

public enum ReplicationState {
   FAILEDOVER, INTEST;
}
