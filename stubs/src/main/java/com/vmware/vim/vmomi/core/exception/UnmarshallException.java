// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.core.exception;

/** An answer of a server could not be read. */
public class UnmarshallException extends RuntimeException {

   private static final long serialVersionUID = 1L;
}
