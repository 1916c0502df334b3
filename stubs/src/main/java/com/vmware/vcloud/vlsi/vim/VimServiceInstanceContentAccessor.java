// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.vlsi.vim;

import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.SearchIndex;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.TaskManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.client.Client;

/**
 * The service instance of a manager client and stubs of the managers its content names. The content is
 * read on first use and kept.
 */
public class VimServiceInstanceContentAccessor {

   private static final ManagedObjectReference SERVICE_INSTANCE =
         new ManagedObjectReference("ServiceInstance", "ServiceInstance");

   private final Client client;
   private final ServiceInstance serviceInstance;
   private volatile ServiceInstanceContent content;

   public VimServiceInstanceContentAccessor(Client client) {
      this.client = client;
      this.serviceInstance = client.createStub(ServiceInstance.class, SERVICE_INSTANCE);
   }

   public Client getClient() {
      return client;
   }

   public ServiceInstance getServiceInstance() {
      return serviceInstance;
   }

   public ServiceInstanceContent getServiceInstanceContent() {
      if (content == null) {
         content = serviceInstance.getContent();
      }
      return content;
   }

   public SessionManager getSessionManager() {
      return client.createStub(SessionManager.class, getServiceInstanceContent().sessionManager);
   }

   public PropertyCollector getPropertyCollector() {
      return client.createStub(PropertyCollector.class, getServiceInstanceContent().propertyCollector);
   }

   public Folder getRootFolder() {
      return client.createStub(Folder.class, getServiceInstanceContent().rootFolder);
   }

   public TaskManager getTaskManager() {
      return client.createStub(TaskManager.class, getServiceInstanceContent().taskManager);
   }

   public SearchIndex getSearchIndex() {
      return client.createStub(SearchIndex.class, getServiceInstanceContent().searchIndex);
   }
}
