// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.admin.client.vmomi;

public class VmomiClientFactory {
}
