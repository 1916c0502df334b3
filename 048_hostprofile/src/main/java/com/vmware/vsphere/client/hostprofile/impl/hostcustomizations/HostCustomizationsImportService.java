/*
 * Imports CSV-formatted host customizations through the profile manager of the server that owns
 * the profile, then waits for the import task to finish. Per-entity user input and any faults are
 * gathered into a DeferredPolicyOptionData. importHostCustomizations goes further: it turns that
 * input into deferred host setting objects for every host in the spec. For hosts with no imported
 * input it falls back to the customizations they had before the import, and it wraps both into a
 * HostCustomizationData. importH5HostCustomizations stops after the import step. A failing import
 * call, or a task that ends in error, is reported through the faults list rather than thrown.
 */
package com.vmware.vsphere.client.hostprofile.impl.hostcustomizations;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.profile.DeferredPolicyOptionParameter;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.host.AnswerFile;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.data.common.DynamicObject;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.hostprofile.data.DeferredHostSettingsSpec;
import com.vmware.vsphere.client.hostprofile.data.HostCustomizationImportException;
import com.vmware.vsphere.client.hostprofile.impl.I18nUtil;
import com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.data.DeferredPolicyOptionData;
import com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.data.DeferredPolicyOptionDataImpl;
import com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.data.HostCustomizationData;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Host Customizations import service, that will import Host Customizations from
 * given one and will extract a list of deferred host settings, that currently
 * are set.
 */
public class HostCustomizationsImportService {
   /**
    * Format tag set at two levels: on the CustomizationData and on its single
    * FormattedCustomizations entry.
    */
   private static final String CSV_CUSTOMIZATION_FORMAT = "csv";

   private static final Log logger = 
      LogFactory.getLog(HostCustomizationsImportService.class);

   /**
    * Builds host name maps and converts DeferredPolicyOptionParameter arrays into deferred setting
    * objects. Only the post-import extraction uses it.
    */
   private final HostCustomizationsService service;
   /**
    * Blocks on the import task until it completes and supplies its TaskInfo.
    */
   private final TaskMonitor taskMonitor;

   public HostCustomizationsImportService(HostCustomizationsService service, 
                                          TaskMonitor taskMonitor) {
      this.service = service;
      this.taskMonitor = taskMonitor;
   }

   /**
    * Imports Host Customizations from the formatted customizations in the spec
    * and extracts the resulting deferred host settings.
    */
   public HostCustomizationData importHostCustomizations(
         ManagedObjectReference profileRef, 
         DeferredHostSettingsSpec spec,
         Map<String, String> relevantProfilePaths, 
         PolicyMetadata[] policiesMetadata) throws Exception {

      // The profile manager is resolved from the profile reference's server GUID, so the import
      // runs on the server that holds the profile.
      ProfileManager profileManager = HostProfileUtils.getProfileManager(
            profileRef.getServerGuid());
      ProfileManager.CustomizationData customizationData = 
            createCustomizationData(spec.formattedCustomizations);

      // The invokeImportHostCustomizations will return the userInput only for
      // those entities, for which the import is successful. For those with
      // errors the import will return null, so we need to extract the
      // deffered host settings for all of them and store it in the result.
      DeferredPolicyOptionData importedData = invokeImportHostCustomizations(
            profileRef, spec.forceValidationOnHosts, profileManager, customizationData);

      // The same forceValidationOnHosts array serves both as the import entities and as the list
      // of hosts to extract. The user input map passed here may receive fallback entries for hosts
      // whose import produced nothing.
      DynamicObject[] deferredSettings = getDeferredHostSettingsFromImportResults(
            importedData.getUserInputMap(), policiesMetadata, relevantProfilePaths, spec.forceValidationOnHosts, 
            spec.currentHostCustomizations);

      return new ImportHostCustomizationsResult(importedData, deferredSettings);
   }

   /**
    *  Imports Host Customizations from given CSV string.
    */
   public DeferredPolicyOptionData importH5HostCustomizations(
         ManagedObjectReference profileRef,
         ManagedObjectReference[] hosts, 
         String hostCustomizationsCsvString) throws Exception {
      ProfileManager profileManager = HostProfileUtils.getProfileManager(
            profileRef.getServerGuid());
      ProfileManager.CustomizationData customizationData = 
            createCustomizationData(hostCustomizationsCsvString);
      return invokeImportHostCustomizations(profileRef, hosts, profileManager, customizationData);
   }

   /**
    * Starts the server-side import for the given entities, waits for the task, and maps each
    * entity to the user input of its imported answer file. The returned map only holds entities
    * with non-null customizations. Absent keys therefore mark hosts that failed or were not part
    * of the result.
    */
   private DeferredPolicyOptionData invokeImportHostCustomizations(
         ManagedObjectReference hpRef, 
         ManagedObjectReference[] entities,
         ProfileManager profileManager, 
         ProfileManager.CustomizationData customizationData) 
               throws Exception {

      Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> cachedResults = 
         new HashMap<ManagedObjectReference, DeferredPolicyOptionParameter[]>();
      List<Exception> faults = new ArrayList<Exception>();

      ManagedObjectReference taskRef;

      try {
         taskRef = profileManager.importCustomizations(
            customizationData, 
            false, 
            false, 
            hpRef,
            entities);
      } catch (Exception e) {
         // The call itself failed, so no task exists. A localized generic error is returned as the
         // only fault, together with the still-empty map.
         logger.error("Import of the host customizations failed.", e);
         Exception exception = new 
               Exception(I18nUtil.getLocalizedString("error.importCustomizations.method"));
         faults.add(exception);

         DeferredPolicyOptionData importedData = new DeferredPolicyOptionDataImpl(
               cachedResults, faults);

         return importedData;
      }

      // Blocks until the task completes. After that, the task's error and result fields decide
      // which path follows.
      TaskInfo taskInfo = taskMonitor.monitorTask(taskRef);
      if (taskInfo.error != null) {
         // Two faults are recorded in this order: first the localized operation error, then the
         // MethodFault extracted from the task error.
         Exception exception = new Exception(I18nUtil.getLocalizedString("error.importCustomizations.operation"));
         faults.add(exception);

         MethodFault fault = MixedUtil.getMethodFault(taskInfo.error);
         logger.error("Import host customizations task failed.", fault.getCause());
         faults.add(fault);

         DeferredPolicyOptionData importedData = new DeferredPolicyOptionDataImpl(
               cachedResults, faults);

         return importedData;
      }

      // A null result leaves both the map and the fault list empty, unless earlier steps added to
      // them.
      ProfileManager.ImportCustomizationsResult importResult = 
            (ProfileManager.ImportCustomizationsResult) taskInfo.result;

      if (importResult != null && !ArrayUtils.isEmpty(importResult.entityResults)) {
         for (ProfileManager.ImportCustomizationsResult.EntityCustomizationsResult entity : importResult.entityResults) {
            AnswerFile answerFile = entity.customizations;
            // Entities without customizations get no entry. Callers then see null for them and
            // fall back to pre-import values.
            if (answerFile != null) {
               cachedResults.put(entity.entity, answerFile.userInput);
            }
         }
      }

      // Errors and warnings reported by the server for the CSV content become faults alongside the
      // imported input.
      if (importResult != null && importResult.importIssues != null) {
         addImportIssues(importResult, faults);
      }

      DeferredPolicyOptionData importedData = new DeferredPolicyOptionDataImpl(
            cachedResults, faults);

      return importedData;
   }

   /**
    * Merges the server's import errors and warnings into at most one
    * HostCustomizationImportException. For example, 2 errors and 1 warning give one exception
    * carrying both arrays. Only warnings give an exception with warnings alone. Neither adds
    * nothing. The exception is appended to the list when it is first created, so setting warnings
    * afterwards still affects the listed instance.
    */
   private void addImportIssues(ProfileManager.ImportCustomizationsResult importResult,
                                List<Exception> importFaults) {

      HostCustomizationImportException importException = null;
      if (!ArrayUtils.isEmpty(importResult.importIssues.errors)) {
         importException = new HostCustomizationImportException();
         importException.errorMessages = importResult.importIssues.errors;
         importFaults.add(importException);
      }
      if (!ArrayUtils.isEmpty(importResult.importIssues.warnings)) {
         if (importException == null) {
            importException = new HostCustomizationImportException();
            importException.warningMessages = importResult.importIssues.warnings;
            importFaults.add(importException);
         } else {
            importException.warningMessages = importResult.importIssues.warnings;
         }
      }
   }

   /**
    * Wraps the entire CSV string into a single FormattedCustomizations entry. No parsing or
    * splitting per host happens on the client side.
    */
   private ProfileManager.CustomizationData createCustomizationData(String formattedCustomizations) {
      ProfileManager.CustomizationData customizationData = new ProfileManager.CustomizationData();

      customizationData.setCustomizationsFormat(CSV_CUSTOMIZATION_FORMAT);
      ProfileManager.FormattedCustomizations customizations = new ProfileManager.FormattedCustomizations();
      customizations.format = CSV_CUSTOMIZATION_FORMAT;
      customizations.formattedCustomizations = formattedCustomizations;

      customizationData.setEntityCustomizations(new ProfileManager.EntityCustomizations[] {customizations});

      return customizationData;
   }

   /**
    * Host customizatons were set on at least one of the clusters/hosts
    * specified in the import spec. This method extracts the deferred host
    * settings that are currently set to ALL the hosts/clusters referred in the
    * import spec.
    */
   private DynamicObject[] getDeferredHostSettingsFromImportResults(
           Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> importResults,
           PolicyMetadata[] policiesMetadata,
           Map<String, String> relevantProfilePaths,
           ManagedObjectReference[] hosts,
           Object[] hostCustomizationsBeforeImport)  throws Exception {

      // Flattened setting objects for all hosts, in the order of the hosts array.
      ArrayList<DynamicObject> resultList = new ArrayList<DynamicObject>();

      Map<ManagedObjectReference, String> hostEntityNameMap =
         service.createHostEntityNameMap(hosts);

      // Built lazily on the first loop pass and then reused for every host. With an empty hosts
      // array it is never built.
      Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> beforeImportCustomizationsMap = null;

      for (ManagedObjectReference host : hosts) {
         String hostName = hostEntityNameMap.get(host);
         DeferredPolicyOptionParameter[] deferredParameters =
            importResults.get(host);
         if (beforeImportCustomizationsMap == null) {
            beforeImportCustomizationsMap = service.createDeferredPolicyOptionParameterMap(
                  hostCustomizationsBeforeImport, hostEntityNameMap);
         }
         DeferredPolicyOptionParameter[] currentDeferredParameters = beforeImportCustomizationsMap.get(host);
         // Imported values exist for this host. They are passed together with the host's
         // pre-import values, so the extraction can relate new values to current ones.
         if (deferredParameters != null) {
            Collection<DynamicObject> result =
               service.extractDeferredHostSettings(hostName, policiesMetadata,
                     relevantProfilePaths, deferredParameters, currentDeferredParameters);
            resultList.addAll(result);
         } else {
            // Add the current deferred settings for the host.
            logger.warn("Can not extract imported deferred host settings on " + hostName);
            // Falls back to the pre-import values alone, passing null as the current values. The
            // fallback is also written into importResults, so the user input map covers this host
            // as well. A host with neither imported nor pre-import values contributes no settings.
            if (currentDeferredParameters != null) {
               Collection<DynamicObject> result =
                     service.extractDeferredHostSettings(hostName, policiesMetadata,
                           relevantProfilePaths, currentDeferredParameters, null);
               importResults.put(host, currentDeferredParameters);

               resultList.addAll(result);
            }
         }
      }

      return resultList.toArray(new DynamicObject[resultList.size()]);
   }

   /**
    * Holds the imported user input, faults and extracted settings returned by
    * importHostCustomizations. A null map or fault list from the import data is replaced with an
    * empty immutable collection, so getters never return null for those two.
    */
   private class ImportHostCustomizationsResult implements HostCustomizationData {
      private final DynamicObject[] deferredHostSettings;
      private final Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> userInputMap;
      private final List<Exception> faults;

      @Override
      public DynamicObject[] getDeferredHostSettings() {
         return deferredHostSettings;
      }

      @Override
      public Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> getUserInputMap() {
         return userInputMap;
      }

      @Override
      public List<Exception> getFaults() {
         return faults;
      }

      ImportHostCustomizationsResult(DeferredPolicyOptionData importedHostCustomizations,
                                     DynamicObject[] deferredHostSettings) {
         this.deferredHostSettings = deferredHostSettings;
         this.userInputMap = importedHostCustomizations.getUserInputMap() == null ? Collections
               .<ManagedObjectReference, DeferredPolicyOptionParameter[]> emptyMap() : importedHostCustomizations
               .getUserInputMap();
         this.faults = importedHostCustomizations.getFaults() == null ? Collections.<Exception> emptyList()
               : importedHostCustomizations.getFaults();
      }
   }
}
