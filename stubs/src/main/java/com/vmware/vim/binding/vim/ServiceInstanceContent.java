// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceInstanceContent extends DataObject {
   public ManagedObjectReference rootFolder;
   public ManagedObjectReference propertyCollector;
   public ManagedObjectReference viewManager;
   public AboutInfo about;
   public ManagedObjectReference setting;
   public ManagedObjectReference sessionManager;
   public ManagedObjectReference authorizationManager;
   public ManagedObjectReference customizationSpecManager;
   public ManagedObjectReference customFieldsManager;
   public ManagedObjectReference diagnosticManager;
   /**
    * Unlike the library's ServiceInstanceContent, which offers a getter for each of its
    * properties, this stub has no getter for licenseManager, virtualDiskManager,
    * datastoreNamespaceManager, scheduledTaskManager or healthUpdateManager, so code built against
    * it can reach these only through the public fields.
    */
   public ManagedObjectReference licenseManager;
   public ManagedObjectReference taskManager;
   public ManagedObjectReference eventManager;
   public ManagedObjectReference alarmManager;
   public ManagedObjectReference perfManager;
   public ManagedObjectReference extensionManager;
   public ManagedObjectReference fileManager;
   public ManagedObjectReference virtualDiskManager;
   public ManagedObjectReference ipPoolManager;
   public ManagedObjectReference dvSwitchManager;
   public ManagedObjectReference hostProfileManager;
   public ManagedObjectReference clusterProfileManager;
   public ManagedObjectReference complianceManager;
   public ManagedObjectReference storageResourceManager;
   public ManagedObjectReference guestOperationsManager;
   public ManagedObjectReference vmProvisioningChecker;
   public ManagedObjectReference certificateManager;
   public ManagedObjectReference datastoreNamespaceManager;
   public ManagedObjectReference ioFilterManager;
   public ManagedObjectReference searchIndex;
   public ManagedObjectReference cryptoManager;
   public ManagedObjectReference scheduledTaskManager;
   public ManagedObjectReference vStorageObjectManager;
   public ManagedObjectReference storageQueryManager;
   public ManagedObjectReference healthUpdateManager;
   public ManagedObjectReference getRootFolder() {
      return rootFolder;
   }
   public ManagedObjectReference getPropertyCollector() {
      return propertyCollector;
   }
   public ManagedObjectReference getViewManager() {
      return viewManager;
   }
   public AboutInfo getAbout() {
      return about;
   }
   public ManagedObjectReference getSetting() {
      return setting;
   }
   public ManagedObjectReference getSessionManager() {
      return sessionManager;
   }
   public ManagedObjectReference getAuthorizationManager() {
      return authorizationManager;
   }
   public ManagedObjectReference getCustomizationSpecManager() {
      return customizationSpecManager;
   }
   public ManagedObjectReference getCustomFieldsManager() {
      return customFieldsManager;
   }
   public ManagedObjectReference getDiagnosticManager() {
      return diagnosticManager;
   }
   public ManagedObjectReference getTaskManager() {
      return taskManager;
   }
   public ManagedObjectReference getEventManager() {
      return eventManager;
   }
   public ManagedObjectReference getAlarmManager() {
      return alarmManager;
   }
   public ManagedObjectReference getPerfManager() {
      return perfManager;
   }
   public ManagedObjectReference getExtensionManager() {
      return extensionManager;
   }
   public ManagedObjectReference getFileManager() {
      return fileManager;
   }
   public ManagedObjectReference getIpPoolManager() {
      return ipPoolManager;
   }
   public ManagedObjectReference getDvSwitchManager() {
      return dvSwitchManager;
   }
   public ManagedObjectReference getHostProfileManager() {
      return hostProfileManager;
   }
   public ManagedObjectReference getClusterProfileManager() {
      return clusterProfileManager;
   }
   public ManagedObjectReference getComplianceManager() {
      return complianceManager;
   }
   public ManagedObjectReference getStorageResourceManager() {
      return storageResourceManager;
   }
   public ManagedObjectReference getGuestOperationsManager() {
      return guestOperationsManager;
   }
   public ManagedObjectReference getVmProvisioningChecker() {
      return vmProvisioningChecker;
   }
   public ManagedObjectReference getCertificateManager() {
      return certificateManager;
   }
   public ManagedObjectReference getIoFilterManager() {
      return ioFilterManager;
   }
   public ManagedObjectReference getSearchIndex() {
      return searchIndex;
   }
   public ManagedObjectReference getCryptoManager() {
      return cryptoManager;
   }
   public ManagedObjectReference getVStorageObjectManager() {
      return vStorageObjectManager;
   }
   public ManagedObjectReference getStorageQueryManager() {
      return storageQueryManager;
   }
}
