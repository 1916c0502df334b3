// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.server.http.impl;

public class AsyncVmomi30Servlet {
}
