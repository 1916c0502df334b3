package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The connection of the client to one manager server (VC): its identity, its
 * service instance and the managed objects reached through it.
 */
public interface VcService {
   /**
    * @return the instance uuid of the server, the server guid of its references
    */
   String getServiceGuid();

   /**
    * @return the URL of the server's API endpoint
    */
   String getServiceUrl();

   /**
    * @return the thumbprint of the server's certificate, null when unknown
    */
   String getThumbprint();

   /**
    * @return the server's version, e.g. "6.7.0"
    */
   String getServiceVersion();

   /**
    * @return the binding version class the connection speaks
    */
   Class<?> getVmodlVersion();

   ServiceInstance getServiceInstance();

   ServiceInstanceContent getServiceInstanceContent();

   /**
    * @return the stub of the managed object of this server
    */
   <T extends ManagedObject> T getManagedObject(ManagedObjectReference ref);

   VcServiceConnectionInfo getConnectionInfo();

   /**
    * @return the user's session on the server, null before the login
    */
   UserSession getUserSession();

   /**
    * @return the service endpoints known for the server
    */
   ServiceEndpointEx[] getServiceEndPoints();

   SsoDomain getSsoDomain();

   /**
    * @return whether the server belongs to another SSO domain than the local one
    */
   boolean isAlienVc();

   /**
    * @return a ticket with which another client may clone the user's session
    */
   String acquireSessionCloneTicket();
}
