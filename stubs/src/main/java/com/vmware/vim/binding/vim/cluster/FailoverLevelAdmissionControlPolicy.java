// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

public class FailoverLevelAdmissionControlPolicy extends DasAdmissionControlPolicy {
   public int failoverLevel;
}
