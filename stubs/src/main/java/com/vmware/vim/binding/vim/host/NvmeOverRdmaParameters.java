// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class NvmeOverRdmaParameters extends NvmeTransportParameters {
   private static final long serialVersionUID = 1L;

   public String address;
   public String addressFamily;
   public Integer portNumber;
}
