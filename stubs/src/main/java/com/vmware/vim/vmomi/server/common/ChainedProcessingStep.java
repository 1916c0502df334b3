// Stands in for the maker's library: only what this project calls.
// A plain stand-in of its SOAP server side: no SOAP is read or written.
package com.vmware.vim.vmomi.server.common;

/** A step of request processing. */
public interface ChainedProcessingStep<I, O> {

   void process(I input);
}
