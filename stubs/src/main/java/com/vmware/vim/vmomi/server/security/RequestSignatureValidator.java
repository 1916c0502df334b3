// Stands in for the maker's library: only what this project calls.
// A plain stand-in of its SOAP server side: no SOAP is read or written.
package com.vmware.vim.vmomi.server.security;

/** Checks the signature of requests. */
public interface RequestSignatureValidator {
}
