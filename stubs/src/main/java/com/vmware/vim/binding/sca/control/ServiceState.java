// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sca.control;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.LocalizableMessage;

public class ServiceState extends DataObject {
   public LocalizableMessage[] healthMessages;
   public enum ControlStatus {
      RUNNING, STOPPED, STOPPED_ABNORMAL;
   }
   public enum HealthStatus {
      GREEN, HEALTH_UNKNOWN, RED, YELLOW;
   }
}
