// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client.exception;

public class ClientHaltException extends RuntimeException {
}
