// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.rbd.version;

/** The version of the auto deploy binding that 035's clients are made with (035_client-context.xml). */
public class version1 {
}
