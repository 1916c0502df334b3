// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.event;

public class ExitedStandbyModeEvent extends Event {
}
