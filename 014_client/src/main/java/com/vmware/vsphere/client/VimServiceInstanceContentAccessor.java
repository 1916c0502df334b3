/*
 * Wraps a VMOMI client and builds typed stubs for vSphere managed objects. The constructor creates
 * the ServiceInstance stub from a fixed reference and fetches its content once. The no-argument
 * manager getters then build a stub from the reference kept in that content, while the getters
 * that take a moref wrap whatever reference the caller passes. setRequestContext attaches a
 * context, such as signed login info, to a stub.
 */
package com.vmware.vsphere.client;

import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskManager;
import com.vmware.vim.binding.vim.view.ListView;
import com.vmware.vim.binding.vim.view.ViewManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;

public class VimServiceInstanceContentAccessor {
   private static final String SERVICE_INSTANCE = "ServiceInstance";
   /**
    * Type and value are both "ServiceInstance"; the reference is static, so every accessor shares
    * it.
    */
   private static ManagedObjectReference serviceInstanceMoRef = new ManagedObjectReference(
           SERVICE_INSTANCE, SERVICE_INSTANCE);

   private ServiceInstance serviceInstance;
   private ServiceInstanceContent serviceInstanceContent;
   private Client client;

   public VimServiceInstanceContentAccessor(Client client) {
      this.client = client;

      this.serviceInstance = (ServiceInstance) client.createStub(ServiceInstance.class,
              serviceInstanceMoRef);
      // The content is read only here, so a failing call makes the constructor throw, and later
      // getters reuse these references without fetching again.
      serviceInstanceContent = serviceInstance.getContent();
   }

   public ServiceInstance getServiceInstance() {
      return serviceInstance;
   }

   public ServiceInstanceContent getServiceInstanceContent() {
      return serviceInstanceContent;
   }

   public TaskManager getTaskManager() {
      return (TaskManager) client.createStub(TaskManager.class,
              serviceInstanceContent.getTaskManager());
   }

   public Task getTask(ManagedObjectReference taskMoref) {
      return (Task) client.createStub(Task.class, taskMoref);
   }

   public SessionManager getSessionManager() {
      return (SessionManager) client.createStub(SessionManager.class,
              serviceInstanceContent.getSessionManager());
   }

   public PropertyCollector getPropertyCollector() {
      return (PropertyCollector) client.createStub(PropertyCollector.class,
              serviceInstanceContent.getPropertyCollector());
   }

   /**
    * Unlike the no-argument overload, this wraps the caller's reference, for example a property
    * collector other than the default one named in the content.
    */
   public PropertyCollector getPropertyCollector(ManagedObjectReference propertyCollectorMoref) {
      return (PropertyCollector) client.createStub(PropertyCollector.class,
              propertyCollectorMoref);
   }

   public ViewManager getViewManager() {
      return (ViewManager) client.createStub(ViewManager.class,
              serviceInstanceContent.getViewManager());
   }

   public ListView getListView(ManagedObjectReference listViewMoref) {
      return (ListView) client.createStub(ListView.class, listViewMoref);
   }

   public ExtensionManager getExtensionManager() {
      return (ExtensionManager) client.createStub(ExtensionManager.class,
              serviceInstanceContent.getExtensionManager());
   }

   /**
    * The argument is cast to Stub, so it must be an object made by client.createStub;
    * VimServiceAdapter uses this to put the signed login context on the session manager stub.
    */
   public void setRequestContext(Object stub, RequestContext requestContext) {
      ((Stub) stub)._setRequestContext(requestContext);
   }

   public Client getClient() {
      return client;
   }
}
