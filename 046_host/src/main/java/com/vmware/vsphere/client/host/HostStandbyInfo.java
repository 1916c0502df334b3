package com.vmware.vsphere.client.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

import java.util.Date;

/**
 * Provides information regarding the host's last exit from standby mode.
 */
@data
public class HostStandbyInfo extends DataObjectImpl {
   /**
    * Both fields are object types, so either may be null, unlike primitive fields.
    */
   private static final long serialVersionUID = 1L;

   /** The time that the host has last exited standby mode. */
   public Date lastTimeExit;

   /** If the host has successfully exited standby mode the last time. */
   public Boolean lastExitSucceeded;
}
