package com.vmware.vsphere.client.spbm;

import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.pbm.placement.PlacementSolver;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.replication.ReplicationManager;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.spbm.impl.PbmServiceUnableToConnectException;

/**
 * Interface for operations on the PBM service
 */
public interface PbmService {
   /**
    * The supported features of the current PBM service
    * @return - supported features
    */
   String[] getSupportedFeatures();

   /**
    * Checks whether the feature is supported by the current service instance.
    *
    * @param feature
    * @return true if the feature is supported
    */
   boolean isFeatureSupported(String feature);

   /**
    * The service instance for PBM endpoint
    */
   ServiceInstance getServiceInstance();

   /**
    * {@link ServiceInstanceContent} of PBM endpoint
    */
   ServiceInstanceContent getServiceInstanceContent()
      throws PbmServiceUnableToConnectException;

   /**
    * {@link ProfileManager} of PBM endpoint
    */
   ProfileManager getProfileManager() throws PbmServiceUnableToConnectException;

   /**
    * {@link ComplianceManager} of PBM endpoint
    */
   ComplianceManager getComplianceManager() throws PbmServiceUnableToConnectException;

   /**
    * {@link ReplicationManager} of PBM endpoint
    */
   ReplicationManager getReplicationManager() throws PbmServiceUnableToConnectException;

   /**
    * {@link PlacementSolver} of PBM endpoint
    */
   PlacementSolver getPlacementSolver() throws PbmServiceUnableToConnectException;

   /**
    * Returns {@link ManagedObject} representation for the given {@code ManagedObject} type.
    *
    * @param <T> - The {@code ManagedObject} type parameter
    * @param morf - The dataservice {@code ManagedObjectReference} representation of the requested {@code ManagedObject}.
    * @return {@link ManagedObject} representation for the given {@code ManagedObject} type.
    */
   public <T extends ManagedObject> T getManagedObject(ManagedObjectReference morf);

   /**
    * Logout from the PBM service instance
    */
   void logout();
}
