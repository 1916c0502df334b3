// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ConnectSpec extends DataObject {
   private static final long serialVersionUID = 1L;

   public String hostName;
   public Integer port;
   public String sslThumbprint;
   public String userName;
   public String password;
   public ManagedObjectReference vmFolder;
   public boolean force;
   public HostAccessManager.LockdownMode lockdownMode;
   public GatewaySpec hostGateway;

   public void setHostGateway(GatewaySpec hostGateway) {
      this.hostGateway = hostGateway;
   }
}
