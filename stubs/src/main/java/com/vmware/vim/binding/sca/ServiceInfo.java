// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sca;

import com.vmware.vim.binding.vmodl.DataObject;

public class ServiceInfo extends DataObject {
   public enum ControlActions {
      START, STOP, RESTART, SET_STARTUPTYPE_AUTOMATIC, SET_STARTUPTYPE_MANUAL, SET_STARTUPTYPE_DISABLED;
   }
}
