package com.vmware.vsphere.client.cm;

import com.vmware.vise.vim.cloudvm.ShellConfig;

/**
 * Container for all editable access settings. Dependant options should be handled
 * by server backend.
 */
public class ServerEditAccessSpec {
   /**
    * True if console CLI is enabled.
    */
   public Boolean isConsoleCliEndabled;
   /**
    * Shell settings.
    */
   public ShellConfig shellEnabledConfig;
   /**
    * True if ssh is enabled.
    */
   public Boolean isSshEndabled;
}
