// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sms;

/** A type of the storage management web service, named by the generated bindings (no members are used). */
public class QueryPointInTimeReplicaSummaryResult {
}
