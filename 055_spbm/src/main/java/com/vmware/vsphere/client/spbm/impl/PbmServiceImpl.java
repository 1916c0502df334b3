/*
 * Gives access to one VC's PBM endpoint through a single VMOMI client, creating managed-object
 * stubs on first use and caching them. The service instance stub is built from a fixed reference.
 * Its content is fetched once through a blocking future, and each manager getter builds its stub
 * from the matching reference in that content. getManagedObject turns a reference into a typed
 * stub through the VMODL type map, running stub creation under this class's class loader. The
 * supported-feature list is worked out once, from a VC capability property queried through the
 * query executor and from a VC version check keyed by the VC GUID, and then reused.
 */
package com.vmware.vsphere.client.spbm.impl;

import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.pbm.placement.PlacementSolver;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.replication.ReplicationManager;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vsphere.client.spbm.PbmService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the PbmService.
 *
 */
public class PbmServiceImpl implements PbmService {
   private static final Log _logger =
      LogFactory.getLog(PbmServiceImpl.class);

   /**
    * The type and id together form the fixed reference for the PBM service instance, so no lookup
    * is needed to reach it.
    */
   private static final String SERVICE_INSTANCE_MO_REF_TYPE = "PbmServiceInstance";
   private static final String SERVICE_INSTANCE_MO_REF_ID = "ServiceInstance";

   private static final String PROFILE_DETAILS_CAPABILITY_PROPERTY =
         "capability.profileDetailsSupported";
   private Client _vmomiClient;
   private QueryExecutor _queryExecutor;

   private VmodlTypeMap _typeMap;
   private ServiceInstance _serviceInstance;
   private ServiceInstanceContent _serviceInstanceContent;
   private ProfileManager _profileManager;
   private ComplianceManager _complianceManager;
   private ReplicationManager _replicationManager;

   private PlacementSolver _placementSolver;

   /**
    * Null means the features have not been computed yet; once set, even to an empty array, they
    * are never recomputed for this instance.
    */
   private String[] _supportedFeatures = null;

   private String _vcGuid;

   public PbmServiceImpl(QueryExecutor queryExecutor, Client vmomiClient, String vcGuid) {
      _vmomiClient = vmomiClient;
      _queryExecutor = queryExecutor;
      _vcGuid = vcGuid;
      // The type map is held for getManagedObject, which resolves reference types to stub classes.
      _typeMap = VmodlTypeMap.Factory.getTypeMap();
   }

   /*
    * Retrieves the PBM ServiceInstance managed objects
    *
    * see com.vmware.vsphere.client.spbm.PbmService#getServiceInstance()
    */
   @Override
   public ServiceInstance getServiceInstance() {
      if (_serviceInstance == null) {
         _serviceInstance = createStub(SERVICE_INSTANCE_MO_REF_TYPE, SERVICE_INSTANCE_MO_REF_ID);
      }
      return _serviceInstance;
   }

   /* (non-Javadoc)
    * see com.vmware.vsphere.client.spbm.PbmService#getServiceInstanceContent()
    */
   @Override
   public ServiceInstanceContent getServiceInstanceContent()
         throws PbmServiceUnableToConnectException {
      // The remote content call is made at most once per successful fetch. On either failure the
      // field stays null, so the next call tries again.
      if (_serviceInstanceContent == null) {
         BlockingFuture<ServiceInstanceContent> future =
            new BlockingFuture<ServiceInstanceContent>();
         getServiceInstance().getContent(future);
         try {
            _serviceInstanceContent = future.get();
         } catch (ExecutionException e) {
            throw new PbmServiceUnableToConnectException(e);
         } catch (InterruptedException e) {
            throw new PbmServiceUnableToConnectException(e);
         }
      }
      return _serviceInstanceContent;
   }

   /*
    * Retrieves the Profile Manager managed object
    *
    * see com.vmware.vsphere.client.spbm.PbmService#getProfileManager()
    */
   @Override
   public ProfileManager getProfileManager() throws PbmServiceUnableToConnectException {
      // The first call may trigger the content fetch, so a connection failure surfaces here as
      // PbmServiceUnableToConnectException. The replication, compliance and placement getters
      // follow the same pattern.
      if (_profileManager == null) {
         _profileManager = getManagedObject(
            getServiceInstanceContent().profileManager);
      }
      return _profileManager;
   }
   /*
    * Retrieves the Replication Manager managed object
    *
    * see com.vmware.vsphere.client.spbm.PbmService#getReplicationManager()
    */
   @Override
   public ReplicationManager getReplicationManager() throws PbmServiceUnableToConnectException {
      if (_replicationManager == null) {
         _replicationManager = getManagedObject(
               getServiceInstanceContent().replicationManager);
      }
      return _replicationManager;
   }
   /*
    * Retrieves the ComplianceManager managed object
    *
    * see com.vmware.vsphere.client.spbm.PbmService#getComplianceManager()
    */
   @Override
   public ComplianceManager getComplianceManager() throws PbmServiceUnableToConnectException {
      if (_complianceManager == null) {
         _complianceManager = getManagedObject(
            getServiceInstanceContent().complianceManager);
      }
      return _complianceManager;
   }

   /*
    * Retrieves the PlacementSolver managed object
    *
    * see com.vmware.vsphere.client.spbm.PbmService#getPlacementSolver()
    */
   @Override
   public PlacementSolver getPlacementSolver() throws PbmServiceUnableToConnectException {
      if (_placementSolver == null) {
         _placementSolver = getManagedObject(
            getServiceInstanceContent().placementSolver);
      }
      return _placementSolver;
   }

   @Override
   public <T extends ManagedObject> T getManagedObject(ManagedObjectReference moRef) {
      // The reference's type string selects the stub class. For example, the fixed reference of
      // type PbmServiceInstance used by getServiceInstance resolves to the class returned there as
      // ServiceInstance.
      VmodlType vmodlType = _typeMap.getVmodlType(moRef.getType());
      @SuppressWarnings("unchecked")
      Class<T> typeClass = (Class<T>) vmodlType.getTypeClass();
      // Stub creation runs with this class's loader set as the thread's context loader. The
      // caller's loader is restored in finally, so the thread is left unchanged even if createStub
      // throws.
      ClassLoader bundleClassLoader = this.getClass().getClassLoader();
      ClassLoader currentClassLoader = Thread.currentThread()
         .getContextClassLoader();
      try {
         Thread.currentThread().setContextClassLoader(bundleClassLoader);
         return _vmomiClient.createStub(typeClass, moRef);
      } finally {
         Thread.currentThread().setContextClassLoader(currentClassLoader);
      }
   }

   private <T extends ManagedObject> T createStub(String moRefType, String moRefId) {
      ManagedObjectReference moRef = new ManagedObjectReference(moRefType,
            moRefId);
      return getManagedObject(moRef);
   }

   @Override
   public void logout() {
      try {
         if (_vmomiClient != null) {
            _vmomiClient.shutdown();
         }
      } catch (Exception ex) {
         _logger.error("Failed to shutdown vlsi client: " + ex.getMessage());
      }
   }

   /* (non-Javadoc)
    * @see com.vmware.vsphere.client.spbm.PbmService#getSupportedFeatures()
    */
   @Override
   public String[] getSupportedFeatures() {
      if (this._supportedFeatures != null) {
         return this._supportedFeatures;
      }
      // VC capability features are added before version-based ones. For a VC on version 6.5 or
      // later whose capability is true, the result is queryProfileDetails,
      // queryAssociatedEntityWithVirtualMachineAndDisks, dataService and tagNegation, in that
      // order.
      List<String> supportedFeatures = new ArrayList<>();
      populateVcCapabilities(supportedFeatures);
      populateVersionBasedCapabilities(supportedFeatures);

      this._supportedFeatures = supportedFeatures.toArray(new String[0]);
      return this._supportedFeatures;
   }

   /* (non-Javadoc)
    * @see com.vmware.vsphere.client.spbm.PbmService#isFeatureSupported(java.lang.String)
    */
   @Override
   public boolean isFeatureSupported(String featureId) {
      // Null or empty ids return false without computing the feature list. Matching ignores case,
      // so DATASERVICE matches dataService.
      if (featureId == null || featureId.isEmpty()) {
         return false;
      }

      String[] supportedFeatures = getSupportedFeatures();
      if (supportedFeatures != null) {
         for (String supportedFeatureId : supportedFeatures) {
            if (featureId.equalsIgnoreCase(supportedFeatureId)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Populates the supported features with VC Capabilities based features.
    * @param  supportedFeatures  List of supported features to add features to.
    */
   private void populateVcCapabilities(final List<String> supportedFeatures) {
      // The reference uses the VC ServiceInstance simple class name as both type and value, and
      // carries the VC GUID as its third argument so the query reaches this VC.
      ManagedObjectReference vcServiceInstanceRef =
            new ManagedObjectReference(
                  com.vmware.vim.binding.vim.ServiceInstance.class.getSimpleName(),
                  com.vmware.vim.binding.vim.ServiceInstance.class.getSimpleName(),
                  _vcGuid);
      try{
         PropertyValue[] propertyValues =
               _queryExecutor.getProperties(
                     vcServiceInstanceRef,
                     new String[]{PROFILE_DETAILS_CAPABILITY_PROPERTY});

         // Only a property with exactly this name whose value is Boolean.TRUE enables the two
         // features; a missing property, a null value or any other value adds nothing.
         if (propertyValues != null) {
           Optional<PropertyValue> queryProfileDetailsCapability =
                 Arrays.stream(propertyValues)
                        .filter(propertyValue ->
                              PROFILE_DETAILS_CAPABILITY_PROPERTY
                                    .equals(propertyValue.propertyName))
                        .findFirst();

           if (queryProfileDetailsCapability.isPresent() &&
                 Boolean.TRUE.equals(queryProfileDetailsCapability.get().value)) {
              supportedFeatures.add("queryProfileDetails");
              supportedFeatures.add("queryAssociatedEntityWithVirtualMachineAndDisks");
           }
         }
      } catch (Exception e) {
         _logger.error(String.format(
             "Error while querying '%s', assuming false.",
             PROFILE_DETAILS_CAPABILITY_PROPERTY));
      }
   }

   /**
    * Populates the supported features with not capabilities based features.
    * @param  supportedFeatures  List of supported features to add features to.
    */
   private void populateVersionBasedCapabilities(final List<String> supportedFeatures) {
      // The version is judged from the VC GUID alone; older or unknown VCs get neither feature.
      if (VcServiceUtil.is65VcOrLaterByServerGuid(_vcGuid)) {
         supportedFeatures.add("dataService");
         supportedFeatures.add("tagNegation");
      }
   }
}
