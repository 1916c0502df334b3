// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.imagebuilder.version;

/** The version of the image builder binding that 035's clients are made with (035_client-context.xml). */
public class version1 {
}
