package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collection;

/**
 * The manager servers of one linked group the user is connected to: the
 * start-up server (the one the login named) and its peers.
 */
public interface LinkedVcGroup {
   /**
    * Logs in to every compatible server of the group.
    */
   void login() throws Exception;

   /**
    * Logs out of every server of the group.
    */
   void logout();

   VcService getStartUpVcService();

   /**
    * @return the connected servers of the group
    */
   Collection<VcService> getVcServices();

   /**
    * @return the server of that guid, null when the group has none
    */
   VcService getVcService(String serviceGuid);

   /**
    * @return the servers left out because they are not compatible
    */
   Collection<VcServiceCompatibilityResult> getIncompatibleVcs();

   /**
    * @return the endpoints of the group's services
    */
   ServiceEndpointEx[] getServiceEndPoints();

   /**
    * @return the endpoint of the protocol of the service of that guid, null when
    *       there is none
    */
   ServiceEndpointEx getServiceEndpoint(String serviceGuid, ServiceDirectory.ServiceProtocol protocol);

   /**
    * @return the node id of the group's endpoint on that host, null when none
    */
   String findNodeIdByHostName(String hostName);

   /**
    * @return whether the group is a single host rather than VCs
    */
   boolean isHostClient();

   /**
    * @return the stub of the managed object, from the server of its guid
    */
   <T extends ManagedObject> T getManagedObject(ManagedObjectReference ref);
}
