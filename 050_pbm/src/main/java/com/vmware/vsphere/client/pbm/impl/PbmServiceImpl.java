/*
 * Gives lazy, cached access to the PBM service instance, its content, and its profile and
 * compliance managers over one VMOMI client. Every managed object is reached through
 * getManagedObject, which turns a reference into a client stub carrying the shared session request
 * context. The chain runs from getServiceInstance, which builds a stub for the fixed service
 * instance reference, to getServiceInstanceContent, which fetches that object's content with one
 * blocking call, to the manager getters, which build stubs from references found in that content.
 * Each cached value is set on first success and reused afterwards; logout shuts down the client.
 */
package com.vmware.vsphere.client.pbm.impl;

import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vsphere.client.pbm.PbmService;

import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation for the @see {@link PbmService}.
 */
public class PbmServiceImpl implements PbmService {

   private static final Log _logger = LogFactory.getLog(PbmServiceImpl.class);

   /**
    * Fixed type and value of the reference to the PBM service instance, the root from which the
    * other objects are reached through its content.
    */
   private static final String SERVICE_INSTANCE_MO_REF_TYPE = "PbmServiceInstance";
   private static final String SERVICE_INSTANCE_MO_REF_ID = "ServiceInstance";

   private Client _vmomiClient;
   private VmodlTypeMap _typeMap;
   private RequestContext _sessionContext;
   private String _serviceGuid;

   private ServiceInstance _serviceInstance;
   private ServiceInstanceContent _serviceInstanceContent;
   private ProfileManager _profileManager;
   private ComplianceManager _complianceManager;

   public PbmServiceImpl(Client vmomiClient,
         RequestContext sessionContext) {
      _vmomiClient = vmomiClient;
      _typeMap = VmodlTypeMap.Factory.getTypeMap();
      _sessionContext = sessionContext;
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vsphere.client.pbm.PbmService#getServiceInstance()
    */
   @Override
   public ServiceInstance getServiceInstance() {
      if (_serviceInstance == null) {
         _serviceInstance = createStub(SERVICE_INSTANCE_MO_REF_TYPE,
               SERVICE_INSTANCE_MO_REF_ID);
      }
      return _serviceInstance;
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vsphere.client.pbm.PbmService#getServiceInstanceContent()
    */
   @Override
   public ServiceInstanceContent getServiceInstanceContent()
         throws PbmServiceUnableToConnectException {
      if (_serviceInstanceContent == null) {
         // The future is filled by the asynchronous getContent callback; get() below blocks the
         // calling thread until the result or the failure arrives.
         BlockingFuture<ServiceInstanceContent> blockingFuture = new BlockingFuture<ServiceInstanceContent>();

         // Aysnchronously retrieve the service instance content
         getServiceInstance().getContent(blockingFuture);

         try {
            // Failures and interruptions are both wrapped in PbmServiceUnableToConnectException
            // and leave the cache null, so the next call retries the fetch.
            _serviceInstanceContent = blockingFuture.get();
         } catch (ExecutionException e) {
            throw new PbmServiceUnableToConnectException(e);
         } catch (InterruptedException e) {
            throw new PbmServiceUnableToConnectException(e);
         }
      }
      return _serviceInstanceContent;
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vsphere.client.pbm.PbmService#getProfileManager()
    */
   @Override
   public ProfileManager getProfileManager()
         throws PbmServiceUnableToConnectException {
      if (_profileManager == null) {
         // The first call may trigger the content fetch; a failure there propagates and leaves
         // _profileManager null, so a later call retries.
         _profileManager = getManagedObject(getServiceInstanceContent().profileManager);
      }
      return _profileManager;
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vsphere.client.pbm.PbmService#getComplianceManager(
    * )
    */
   @Override
   public ComplianceManager getComplianceManager()
         throws PbmServiceUnableToConnectException {
      if (_complianceManager == null) {
         // Same lazy pattern as getProfileManager, using the compliance manager reference from the
         // cached content.
         _complianceManager = getManagedObject(getServiceInstanceContent().complianceManager);
      }
      return _complianceManager;
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vsphere.client.pbm.PbmService#getServiceGuid()
    */
   @Override
   public String getServiceGuid() {
      try {
         if (_serviceGuid == null) {
         }
      } catch (Exception e) {
         _logger.error("Error in getServiceGuid", e);
      }
      return _serviceGuid;
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vsphere.client.pbm.PbmService#getManagedObject(com.vmware
    * .vim.binding.vmodl.ManagedObjectReference)
    */
   @SuppressWarnings("unchecked")
   @Override
   public <T extends ManagedObject> T getManagedObject(
         ManagedObjectReference moRef) {
      // The reference's type name, for example PbmServiceInstance, is looked up in the VMODL type
      // map to find the Java interface the stub must implement.
      Class typeClass = _typeMap.getVmodlType(moRef.getType()).getTypeClass();
      ManagedObject stub = _vmomiClient.createStub(typeClass, moRef);
      ((Stub) stub)._setRequestContext(_sessionContext);
      return (T) stub;

   }

   /**
    * Builds a reference from a type and a value string and passes it to getManagedObject; it is
    * used for the service instance, whose reference is fixed rather than read from the server.
    */
   private <T extends ManagedObject> T createStub(String type, String value) {
      ManagedObjectReference pbmSvcInstMoRef = new ManagedObjectReference();
      pbmSvcInstMoRef.setType(type);
      pbmSvcInstMoRef.setValue(value);
      return getManagedObject(pbmSvcInstMoRef);
   }

   @Override
   public void logout() {
      // Shuts down the vlsi client
      try {
         // Shutdown errors are logged and swallowed, so logout does not throw them; the null check
         // covers a service that was built without a client.
         if(_vmomiClient != null) {
            _vmomiClient.shutdown();
         }
      } catch (Exception e) {
         _logger.error("Failed to shutdown vlsi client: " + e.getMessage());
      }
   }
}
