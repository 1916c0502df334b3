// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class FailoverHostAdmissionControlPolicy extends DasAdmissionControlPolicy {
   public ManagedObjectReference[] failoverHosts;
   public int failoverLevel;
}
