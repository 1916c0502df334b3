package com.vmware.vise.vim.security.data;

/**
 * Asks for the cached privileges of the user to be read again.
 */
public class RefreshPrivilegeCacheSpec {
}
