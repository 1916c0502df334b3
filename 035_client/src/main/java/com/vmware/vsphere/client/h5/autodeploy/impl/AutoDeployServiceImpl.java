/*
 * Wraps a VMOMI client connected to an Auto Deploy endpoint and hands out typed stubs for its
 * managed objects. The service instance stub is built from a fixed type and value, its content is
 * fetched once, and each manager stub is created from the reference held in that content. The
 * service instance, the content and the manager stubs are cached in fields on first use, so later
 * calls return the same objects. Every stub shares the one client, which close shuts down.
 */
package com.vmware.vsphere.client.h5.autodeploy.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.binding.rbd.HostOps;
import com.vmware.vim.binding.rbd.ProxyServerList;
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
import com.vmware.vsphere.client.h5.autodeploy.AutoDeployService;
import com.vmware.vsphere.client.h5.autodeploy.util.VlsiUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AutoDeployServiceImpl implements AutoDeployService {

   private static final Log _logger =
         LogFactory.getLog(AutoDeployServiceImpl.class);

   /**
    * Must not be null; the constructor throws a NullPointerException otherwise.
    */
   private final Client _client;

   /**
    * The VMODL type name used both to find the binding class and in the service instance
    * reference.
    */
   private final String SERVICE_INSTANCE_TYPE = "RbdServiceInstance";

   private final String SERVICE_INSTANCE_VALUE = "ServiceInstance";

   private String _vcServiceGuid;
   /**
    * These caches are filled on first successful lookup and never cleared, so each cached object
    * lives as long as this service object.
    */
   private ServiceInstance _serviceInstance;
   private ServiceContent _serviceContent;
   private ProxyServerList _proxyServerList;
   private RuleManager _ruleManager;
   private HostOps _hostOps;
   private PxeProfileManager _pxeProfileManager;
   private ScriptManager _scriptManager;

   public AutoDeployServiceImpl(Client client, String vcServiceGuid) {
      this._client = Preconditions.checkNotNull(client);
      this._vcServiceGuid = vcServiceGuid;

   }

   public Client getClient() {
      return this._client;
   }

   @Override
   @SuppressWarnings("unchecked")
   public <T extends ManagedObject> T getManagedObject(ManagedObjectReference moRef) {
      // The binding class comes from the reference's own type string, and T is not checked against
      // it. A new stub is made on every call; unlike the getters below, nothing is cached here.
      Class<T> typeClass = getBindingClass(moRef.getType());

      T stub = VlsiUtil.createStub(typeClass, moRef, _client, getClass().getClassLoader());
      return stub;
   }

   @Override
   public ServiceInstance getServiceInstance() {

      if (_serviceInstance != null) {
         return _serviceInstance;
      }

      Class<ServiceInstance> typeClass = getBindingClass(SERVICE_INSTANCE_TYPE);

      // A fixed reference, so the root object is found without asking the server for it.
      ManagedObjectReference serviceInstanceRef =
            new ManagedObjectReference(SERVICE_INSTANCE_TYPE,
                  SERVICE_INSTANCE_VALUE);
      _serviceInstance = VlsiUtil.createStub(typeClass, serviceInstanceRef,
            _client, getClass().getClassLoader());
      return _serviceInstance;
   }

   @Override
   public ServiceContent getServiceContent() {

      if (_serviceContent != null) {
         return _serviceContent;
      }

      // If the content comes back null it is not cached, so the next call asks the server again.
      _serviceContent = getServiceInstance().getContent();
      return _serviceContent;
   }

   @Override
   public ProxyServerList getProxyServerList() {

      if (_proxyServerList != null) {
         return _proxyServerList;
      }

      ServiceContent serviceContent = getServiceContent();
      // With no content there is no reference to follow, so null is returned and nothing is
      // cached; the other manager getters follow the same rule.
      if (serviceContent == null) {
         return null;
      }

      _proxyServerList =
            (ProxyServerList) getManagedObject(serviceContent.getProxyServerList());

      return _proxyServerList;
   }

   @Override
   public RuleManager getRuleManager() {

      if (_ruleManager != null) {
         return _ruleManager;
      }

      ServiceContent serviceContent = getServiceContent();

      if (serviceContent == null) {
         return null;
      }

      ManagedObjectReference ruleManagerRef = serviceContent.getRuleManager();

      _ruleManager = (RuleManager) getManagedObject(ruleManagerRef);

      return _ruleManager;
   }

   @Override
   public HostOps getHostOps() {

      if (_hostOps != null) {
         return _hostOps;
      }

      ServiceContent serviceContent = getServiceContent();
      if (serviceContent == null) {
         return null;
      }

      ManagedObjectReference hostOpsRef = serviceContent.getHostOps();
      _hostOps = (HostOps) getManagedObject(hostOpsRef);

      return _hostOps;
   }

   @Override
   public PxeProfileManager getPxeProfileManager() {

      if (_pxeProfileManager != null) {
         return _pxeProfileManager;
      }

      ServiceContent serviceContent = getServiceContent();
      if (serviceContent == null) {
         return null;
      }

      ManagedObjectReference pxeProfileManagerRef = serviceContent.getPxeManager();
      _pxeProfileManager = (PxeProfileManager) getManagedObject(pxeProfileManagerRef);

      return _pxeProfileManager;
   }

   @Override
   public ScriptManager getScriptManager() {
      if (_scriptManager != null) {
         return _scriptManager;
      }

      ServiceContent serviceContent = getServiceContent();
      if (serviceContent == null) {
         return null;
      }

      ManagedObjectReference managerRef = serviceContent.getScriptManager();
      _scriptManager = (ScriptManager) getManagedObject(managerRef);

      return _scriptManager;
   }

   @SuppressWarnings("unchecked")
   private <T> Class<T> getBindingClass(String managedObjectType) {
      // Resolves a VMODL type name through the global type map to its binding class; the unchecked
      // cast relies on the caller's T.
      VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      VmodlType vmodlType = typeMap.getVmodlType(managedObjectType);
      Class<T> bindingClass = (Class<T>) vmodlType.getTypeClass();
      return bindingClass;
   }

   @Override
   public void close() {
      // Shuts down the shared client that every stub handed out by this object uses.
      _client.shutdown();
      return;
   }
}
