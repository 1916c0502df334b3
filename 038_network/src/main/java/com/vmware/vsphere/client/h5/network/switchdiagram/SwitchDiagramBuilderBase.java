/*
 * Base class for diagram builders that shares the mapping from a distributed port's state and
 * config to the status shown in the diagram.
 */
package com.vmware.vsphere.client.h5.network.switchdiagram;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortStatus;

public class SwitchDiagramBuilderBase {

   public static final String DVPG_STANDALONE_ID = "dvpg-standalone";

   /**
    * Checks in priority order: a port without state is DISCONNECTED, a conflict gives ERROR, a
    * block at runtime or in the config setting gives BLOCKED, and a link that is up gives
    * CONNECTED. Anything else stays DISCONNECTED, so a port that conflicts and is also blocked
    * shows ERROR.
    */
   protected PortStatus getPortConnectionStatus(DistributedVirtualPort port) {
      PortStatus status = PortStatus.DISCONNECTED;
      if (port.state != null) {
         if (port.conflict) {
            status = PortStatus.ERROR;
         } else if ((port.state.runtimeInfo != null && port.state.runtimeInfo.blocked) ||
               (port.config != null && port.config.setting != null
                     && port.config.setting.blocked != null && port.config.setting.blocked.value)) {
            status = PortStatus.BLOCKED;
         } else if (port.state.runtimeInfo != null && port.state.runtimeInfo.linkUp){
            status = PortStatus.CONNECTED;
         }
      }
      return status;
   }
}
