package com.vmware.vsphere.client.pbm;

import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.pbm.impl.PbmServiceUnableToConnectException;

/**
 * Generic interface for PBM service, which provides access to the Service API
 * managers.
 */
public interface PbmService {
   /**
    * @return GUID of the service
    */
   String getServiceGuid();

   /**
    * @return pbm service instance object
    */
   ServiceInstance getServiceInstance();

   /**
    * @return pbm service instance content
    */
   ServiceInstanceContent getServiceInstanceContent()
         throws PbmServiceUnableToConnectException;

   /**
    * @return pbm profile manager
    */
   ProfileManager getProfileManager() throws PbmServiceUnableToConnectException;

   /**
    * @return pbm compliance manager
    */
   ComplianceManager getComplianceManager()
         throws PbmServiceUnableToConnectException;

   /**
    * Resolves the managed object for the given reference
    * 
    * @param managedObjectReference
    * @return the instance of the MO
    */
   <T extends ManagedObject> T getManagedObject(
         ManagedObjectReference managedObjectReference);

   /**
    * Ends this service's session. The connecting getters declare the impl package's
    * PbmServiceUnableToConnectException, a different type from PbmServiceUnableToConnect in this
    * package.
    */
   void logout();

}
