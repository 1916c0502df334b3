/*
 * Builds client stubs for the vCenter service-level managers whose references are held in the
 * service instance content. Each getter reads the client and the current content from the accessor
 * and creates a fresh stub on every call, so nothing is cached. The guest auth, file and process
 * getters first create a GuestOperationsManager stub and read their own reference from it.
 */
package com.vmware.vsphere.vcde.vspheremgmt.vim;

import com.vmware.vcloud.vlsi.vim.VimServiceInstanceContentAccessor;
import com.vmware.vim.binding.vim.CustomFieldsManager;
import com.vmware.vim.binding.vim.CustomizationSpecManager;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vim.alarm.AlarmManager;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vim.option.OptionManager;
import com.vmware.vim.binding.vim.vm.check.ProvisioningChecker;
import com.vmware.vim.binding.vim.vm.guest.AuthManager;
import com.vmware.vim.binding.vim.vm.guest.FileManager;
import com.vmware.vim.binding.vim.vm.guest.GuestOperationsManager;
import com.vmware.vim.binding.vim.vm.guest.ProcessManager;
import com.vmware.vim.vmomi.client.Client;

public class VcServiceStubFactory {
   /**
    * Supplies both the client used to create stubs and the ServiceInstanceContent that holds the
    * manager references.
    */
   final public VimServiceInstanceContentAccessor accessor;

   public VcServiceStubFactory(VimServiceInstanceContentAccessor vsca) {
      // Checked only when assertions are enabled: the product line id in the about info must equal
      // vpx.
      assert(vsca.getServiceInstanceContent().getAbout().getProductLineId().equals("vpx"));
      accessor = vsca;
   }

   private Client getClient() {
      return this.accessor.getClient();
   }

   private ServiceInstanceContent getContent() {
       return accessor.getServiceInstanceContent();
   }

   public OptionManager getOptionManager() {
      // The option manager's reference is held under the content's setting property, not under a
      // property named after the manager.
      return getClient().createStub
            (OptionManager.class, getContent().getSetting());
   }

   public ExtensionManager getExtensionManager() {
      return getClient().createStub
            (ExtensionManager.class, getContent().getExtensionManager());
   }

   /**
    * The reference comes from the content's vmProvisioningChecker property; the returned interface
    * is the vm.check ProvisioningChecker.
    */
   public ProvisioningChecker getVmProvisioningChecker() {
      return getClient().createStub
            (ProvisioningChecker.class, getContent().getVmProvisioningChecker());
   }

   public AlarmManager getAlarmManager() {
      return getClient().createStub
            (AlarmManager.class, getContent().getAlarmManager());
   }

   public CustomFieldsManager getCustomFieldsManager()
   {
       return getClient().createStub
          (CustomFieldsManager.class, getContent().getCustomFieldsManager());
   }

   public CustomizationSpecManager getCustomizationSpecManager()
   {
       return getClient().createStub
          (CustomizationSpecManager.class, getContent().getCustomizationSpecManager());
   }

   public StorageResourceManager getStorageResourceManager()
   {
       return getClient().createStub
          (StorageResourceManager.class, getContent().getStorageResourceManager());
   }

   public EventManager getEventManager()
   {
      return getClient().createStub
            (EventManager.class, getContent().getEventManager());
   }

   public GuestOperationsManager getGuestOperationsManager()
   {
      return getClient().createStub(GuestOperationsManager.class,
            getContent().getGuestOperationsManager());
   }

   public AuthManager getGuestAuthManager()
   {
      // Goes through getGuestOperationsManager, so each call first creates a second stub and reads
      // the auth manager reference from it; the file and process getters below work the same way.
      return getClient().createStub(AuthManager.class,
            getGuestOperationsManager().getAuthManager());
   }

   public FileManager getGuestFileManager()
   {
      return getClient().createStub(FileManager.class,
            getGuestOperationsManager().getFileManager());
   }

   public ProcessManager getGuestProcessManager()
   {
      return getClient().createStub(ProcessManager.class,
            getGuestOperationsManager().getProcessManager());
   }
}
