// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class VffsVolume extends FileSystemVolume {
   private static final long serialVersionUID = 1L;
}
