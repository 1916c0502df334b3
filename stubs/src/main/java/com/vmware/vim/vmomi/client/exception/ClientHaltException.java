// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client.exception;

/** The client stopped the invocation before it was sent. */
public class ClientHaltException extends RuntimeException {

   private static final long serialVersionUID = 1L;
}
