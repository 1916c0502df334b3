// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("DrsExitedStandbyModeEvent")
public class DrsExitedStandbyModeEvent extends ExitedStandbyModeEvent {
}
