package com.vmware.vise.vim.cm;

import com.vmware.vim.binding.cis.cm.SearchCriteria;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.binding.cis.cm.ServiceManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

import java.net.URI;

/**
 * The component manager of the deployment (a vmomi client of its URL): the
 * services registered in it, and the host the client runs on.
 */
public class ComponentManagerService {
   private static final ManagedObjectReference SERVICE_MANAGER =
         new ManagedObjectReference("CisCmServiceManager", "ServiceManager");

   private final ServiceManager _serviceManager;
   private final String _hostId;

   /**
    * @param hostId the component manager's id of the host the client runs on
    */
   public ComponentManagerService(URI url, String hostId) {
      // The component manager API has a single version.
      Client client = Client.Factory.createClient(url, null, HttpClientConfiguration.Factory.newInstance());
      _serviceManager = client.createStub(ServiceManager.class, SERVICE_MANAGER);
      _hostId = hostId;
   }

   /**
    * @return the services that match the criteria
    */
   public ServiceInfo[] search(SearchCriteria criteria) {
      try {
         ServiceInfo[] infos = _serviceManager.search(criteria);
         return infos != null ? infos : new ServiceInfo[0];
      } catch (RuntimeException e) {
         throw new ComponentManagerConnectionException("Cannot search the registered services", e);
      }
   }

   /**
    * @return the service, null when none has the id
    */
   public ServiceInfo getService(String serviceId) {
      return _serviceManager.getService(serviceId);
   }

   /**
    * @return the id of the host the client runs on
    */
   public String getHostId() {
      return _hostId;
   }
}
