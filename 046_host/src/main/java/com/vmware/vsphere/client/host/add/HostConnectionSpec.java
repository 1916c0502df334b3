/*
 * Data object carrying the host address, port, credentials, SSL thumbprint, trust token and
 * hypervisor type needed to connect to a host. Its validateReturns annotation names the
 * ConnectInfo binding type.
 */
package com.vmware.vsphere.client.host.add;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.validateReturns;

@data
@validateReturns("com.vmware.vim.binding.vim.host.ConnectInfo")
public class HostConnectionSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public String hostName;
   /**
    * As an int it is 0 when not set, not null.
    */
   public int    hostPort;
   public String userName;
   public String password;
   public String sslThumbprint;
   public String trustVerificationToken;
   public String hypervisorType;
}
