package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.NetworkConfig;
import com.vmware.vise.core.model.data;

/**
 * Contains a NetworkConfig object with the modified options in the UI for the given network
 * configuration section.
 * This could be a part/the whole network configuration depending on the current task.
 */
@data
public class NetworkConfigSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   /**
    * This may hold only one section, so readers must not assume other sections of the config are
    * filled.
    */
   public NetworkConfig config;
}
