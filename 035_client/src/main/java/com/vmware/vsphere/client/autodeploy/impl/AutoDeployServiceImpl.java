/*
 * Gives access to the AutoDeploy service's managed objects over a single vmomi Client. Stubs are
 * built from a type name and a reference: getBindingClass looks up the binding class in the VMODL
 * type map, and VlsiUtil creates the stub on the shared client. Each manager getter first fetches
 * the ServiceContent through a ServiceInstance stub with a fixed reference, then turns the manager
 * reference found there into a stub. close shuts the shared client down, and every stub handed out
 * runs on that client.
 */
package com.vmware.vsphere.client.autodeploy.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.binding.rbd.HostOps;
import com.vmware.vim.binding.rbd.PxeProfileManager;
import com.vmware.vim.binding.rbd.RuleManager;
import com.vmware.vim.binding.rbd.ScriptManager;
import com.vmware.vim.binding.rbd.ServiceContent;
import com.vmware.vim.binding.rbd.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vsphere.client.autodeploy.AutoDeployService;
import com.vmware.vsphere.client.h5.autodeploy.util.VlsiUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AutoDeployServiceImpl implements the AutoDeployService.
 * It connects to the AutoDeploy Service on the server side and retrieves different AutoDeploy
 * managed objects, properties etc.
 */
public class AutoDeployServiceImpl implements AutoDeployService {

   private static final Log _logger = LogFactory.getLog(AutoDeployServiceImpl.class);

   /**
    * Shared by all stubs created here; the constructor rejects null through Preconditions with a
    * NullPointerException.
    */
   private final Client _client;

   /**
    * Fixed type and value of the service root reference, from which every manager reference is
    * read.
    */
   private final String SERVICE_INSTANCE_TYPE = "RbdServiceInstance";
   private final String SERVICE_INSTANCE_VALUE = "ServiceInstance";

   private String _vcServiceGuid;

   public AutoDeployServiceImpl(Client client, String vcServiceGuid) {
      _client = Preconditions.checkNotNull(client);
      _vcServiceGuid = vcServiceGuid;
   }

   @Override
   public <T extends ManagedObject> T getManagedObject(ManagedObjectReference moRef) {

      // The binding class comes from the reference's own type name, and the caller's T is not
      // checked against it, so a mismatched cast fails only where the result is used as T.
      Class<T> typeClass = getBindingClass(moRef.getType());
      T stub = VlsiUtil.createStub(typeClass, moRef, _client,
            this.getClass().getClassLoader());

      return stub;
   }

   @Override
   public ServiceInstance getServiceInstance() {
      Class<ServiceInstance> typeClass = getBindingClass(SERVICE_INSTANCE_TYPE);
      ManagedObjectReference serviceInstanceRef = new ManagedObjectReference(SERVICE_INSTANCE_TYPE, SERVICE_INSTANCE_VALUE);
      ServiceInstance serviceInstance = VlsiUtil.createStub(typeClass, serviceInstanceRef, _client,
                                                            this.getClass().getClassLoader());
      return serviceInstance;
   }

   @Override
   public ServiceContent getServiceContent() {
      // A new stub and a fresh getContent call on each invocation; nothing is cached, so every
      // manager getter repeats this lookup.
      ServiceInstance serviceInstance = getServiceInstance();
      ServiceContent serviceContent = serviceInstance.getContent();
      return serviceContent;
   }

   @Override
   public RuleManager getRuleManager() {
      ServiceContent serviceContent = getServiceContent();
      // A null content yields a null manager instead of an exception; the other manager getters
      // below follow the same rule.
      if (serviceContent == null) {
         return null;
      }
      ManagedObjectReference ruleManagerRef = serviceContent.getRuleManager();
      return (RuleManager)getManagedObject(ruleManagerRef);
   }

   @Override
   public HostOps getHostOps() {
      ServiceContent serviceContent = getServiceContent();
      if (serviceContent == null) {
         return null;
      }
      ManagedObjectReference hostOpsRef = serviceContent.getHostOps();

      return (HostOps) getManagedObject(hostOpsRef);
   }

   @Override
   public PxeProfileManager getPxeProfileManager() {

      ServiceContent serviceContent = getServiceContent();

      if (serviceContent == null) {
         return null;
      }

      // The stub's class is derived from the type carried by this reference, through
      // getManagedObject and getBindingClass.
      ManagedObjectReference pxeProfileManagerRef = serviceContent.getPxeManager();

      return (PxeProfileManager) getManagedObject(pxeProfileManagerRef);
   }

   @Override
   public ScriptManager getScriptManager() {
      ServiceContent serviceContent = getServiceContent();
      if (serviceContent == null) {
         return null;
      }

      ManagedObjectReference managerRef = serviceContent.getScriptManager();

      return (ScriptManager) getManagedObject(managerRef);
   }

   /**
    * Returns typeClass for the given managed object type
    * @param managedObjectType
    *          vmodl type name of the managed object
    * @return binding class of the type
    */
   private <T> Class<T> getBindingClass(String managedObjectType) {
      VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      VmodlType vmodlType = typeMap.getVmodlType(managedObjectType);

      // Unchecked because the type map hands back the class without a type parameter; the method
      // has no way to verify T.
      @SuppressWarnings("unchecked")
      Class<T> bindingClass = (Class<T>) vmodlType.getTypeClass();

      return bindingClass;
   }

   @Override
   public void close() {
      // Stubs returned earlier by this object all use this client, so they share its shut-down
      // state after this call.
      _client.shutdown();
   }
}
