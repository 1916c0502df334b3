package com.vmware.vsphere.client.autodeploy.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Use this class as a data object containing necessary information to
 * identify a discovered host.
 */
@data
public class DiscoveredHostIdentifier extends DataObjectImpl {

  /**
   * A discovered host is identified by both its UUID and its host name.
   */
  public String uuid;
  public String hostName;

}
