/*
 * Supplies the activeDirectory property of psc:ActiveDirectoryManager objects by asking the Active
 * Directory service for the domain info of the fixed host "localhost".
 */
package com.vmware.vsphere.client.ad;

import com.vmware.af.DomainInfo;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.vim.activedirectory.ActiveDirectoryService;

import java.net.URI;

public class ServersPropertyProvider implements PropertyProviderBean  {
	
   private static String LOCALHOST = "localhost";
   
   private final ActiveDirectoryService _activeDirectoryService;
   
   public ServersPropertyProvider(ActiveDirectoryService activeDirectoryService) {
      _activeDirectoryService = activeDirectoryService;
   }

   @ModelMetadata(type="psc:ActiveDirectoryManager", property="activeDirectory")
   public DomainInfo getActiveDirectory(URI uri) {
	   // The uri argument is not used, so every object of this type gets the same DomainInfo.
	   return _activeDirectoryService.getActiveDirectory(LOCALHOST);
   }
}
