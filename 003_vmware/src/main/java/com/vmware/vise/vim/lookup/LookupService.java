package com.vmware.vise.vim.lookup;

import com.vmware.vim.binding.lookup.Service;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.util.List;

/**
 * The lookup service of the deployment: the services registered in it, and the
 * node the client runs on.
 */
public interface LookupService {
   /**
    * A VC registered in the lookup service.
    */
   class VcenterInfo {
      public String serviceGuid;
      public String name;
      public String url;
      public String version;
   }

   /**
    * @return the registrations that match the filter
    */
   ServiceRegistration.Info[] getServiceRegistrationInfos(ServiceRegistration.Filter filter);

   /**
    * @return the registrations of services of the type
    */
   ServiceRegistration.Info[] find(ServiceRegistration.ServiceType serviceType);

   /**
    * @return the registration of the service, null when there is none
    */
   ServiceRegistration.Info find(String serviceId);

   /**
    * @return the service with its endpoints, null when none has the id
    */
   Service findService(String serviceId);

   /**
    * @return the id of the node (host) the client runs on
    */
   String getLocalHostId();

   /**
    * @return the lookup service's id of the node the client runs on
    */
   String getLocalHostNodeId();

   /**
    * @return the VCs of the SSO domain of the link
    */
   List<VcenterInfo> getVcenterInfos(String link);
}
