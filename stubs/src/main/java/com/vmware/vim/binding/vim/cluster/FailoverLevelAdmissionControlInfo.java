// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

public class FailoverLevelAdmissionControlInfo extends DasAdmissionControlInfo {
   public int currentFailoverLevel;
}
