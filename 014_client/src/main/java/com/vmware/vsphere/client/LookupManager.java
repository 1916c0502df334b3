/*
 * Declares lookups that return the SSO service's info and its endpoint, each chosen by a boolean
 * flag.
 */
package com.vmware.vsphere.client;

import com.vmware.vim.binding.cis.cm.ServiceEndPoint;
import com.vmware.vim.binding.cis.cm.ServiceInfo;

public interface LookupManager {
   public ServiceInfo getSsoServiceInfo(boolean ignoreAdMapAndReturnFirstValue);

   public ServiceEndPoint getSsoEndPoint(boolean ignoreAdMapAndReturnFirstValue);
}
