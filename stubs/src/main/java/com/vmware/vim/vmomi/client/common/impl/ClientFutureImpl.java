// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client.common.impl;

public class ClientFutureImpl<T> {
}
