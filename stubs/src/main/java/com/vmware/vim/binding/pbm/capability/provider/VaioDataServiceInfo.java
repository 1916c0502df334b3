// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.capability.provider;

public class VaioDataServiceInfo extends LineOfServiceInfo {
}
