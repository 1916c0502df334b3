/*
 * Turns the deferred host-profile settings of a set of hosts into per-host apply-config specs. It
 * asks the profile manager to run a spec-generating task and reads the task's result through the
 * task monitor. readHostApplyConfigData takes the settings either from caller rows or from the
 * customizations already stored on the server, then passes them to createHostApplyConfigSpecData.
 * That method builds one structured customization per host, calls generateHostConfigTaskSpec and
 * keys the returned specs by host. validateHostApplyConfigData uses the same build step with a
 * ready-made map, turns each spec into a validation result, and exposes cached apply data only
 * when every host reported success.
 */
package com.vmware.vsphere.client.hostprofile.impl.hostcustomizations;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.profile.DeferredPolicyOptionParameter;
import com.vmware.vim.binding.vim.profile.host.AnswerFile;
import com.vmware.vim.binding.vim.profile.host.ExecuteResult;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.hostprofile.data.DeferredSettingsValidationResult;
import com.vmware.vsphere.client.hostprofile.data.HostApplyConfigData;
import com.vmware.vsphere.client.hostprofile.data.HostApplyConfigSpecData;
import com.vmware.vsphere.client.hostprofile.data.h5.HostCustomizationIntermediateValidationResult;
import com.vmware.vsphere.client.hostprofile.impl.I18nUtil;
import com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.data.DeferredPolicyOptionData;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostApplyConfigService {
   private static final Log logger = LogFactory.getLog(HostApplyConfigService.class);

   /**
    * Supplies the profile manager for the hosts and parses caller rows into per-host option
    * parameters.
    */
   private final HostCustomizationsService hostCustomizationsService;
   /**
    * Used to read the error and result of the spec-generating task started by the profile manager.
    */
   private final TaskMonitor taskMonitor;
   /**
    * Used only to read the customizations already stored for the hosts when no rows are supplied.
    */
   private final HostCustomizationsBatchService hostCustomizationsBatchService;

   public HostApplyConfigService(TaskMonitor taskMonitor,
         HostCustomizationsService hostCustomizationsService,
         HostCustomizationsBatchService hostCustomizationsBatchService) {
      this.taskMonitor = taskMonitor;
      this.hostCustomizationsService = hostCustomizationsService;
      this.hostCustomizationsBatchService = hostCustomizationsBatchService;
   }

   /**
    * Unlike readHostApplyConfigData, errors from looking up the profile manager are thrown to the
    * caller rather than collected. A null or empty host array returns an empty result without
    * contacting the server.
    */
   public HostCustomizationIntermediateValidationResult validateHostApplyConfigData(ManagedObjectReference[] hosts, Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> deferredPolicyOptionParameterMap) throws Exception {
      HostCustomizationIntermediateValidationResult result = new HostCustomizationIntermediateValidationResult();

      if (hosts == null || hosts.length == 0) {
         return result;
      }

      ProfileManager profileManager = hostCustomizationsService.getProfileManager(hosts);

      HostApplyConfigSpecData applyConfigSpecData = createHostApplyConfigSpecData(profileManager, hosts, deferredPolicyOptionParameterMap);
      // Generation faults are reported as generic errors, but validation still goes on over
      // whatever specs did come back, which may be none.
      List<Exception> faults = applyConfigSpecData.faults;
      if (faults.size() > 0) {
         result.genericErrors = faults;
      }

      Collection<ProfileManager.ApplyHostConfigSpec> applySpecs = applyConfigSpecData.hostApplyConfigMap.values();

      // Keyed by the string form of the host reference, so one entry is kept per host.
      Map<String, HostApplyConfigData> cachedResults = new HashMap<>();
      Map<ManagedObjectReference, DeferredSettingsValidationResult> validationResults = new HashMap<>();
      boolean hasErrors = false;
      for(ProfileManager.ApplyHostConfigSpec applyConfig : applySpecs) {
         DeferredSettingsValidationResult validationResult = new DeferredSettingsValidationResult(applyConfig);
         // Statuses are compared as strings, so any status other than success, including a null
         // one, marks the batch as failed.
         if(!ExecuteResult.Status.success.toString().equals(validationResult.status)) {
            hasErrors = true;
         }

         validationResults.put(applyConfig.getHost(), validationResult);

         HostApplyConfigData hostApplyConfig = HostProfileUtils.createHostApplyConfigData(applyConfig);
         cachedResults.put(ManagedObjectUtil.morefToString(applyConfig.getHost()), hostApplyConfig);
      }

      result.hostToValidationResult = validationResults;
      // Cached data is all-or-nothing. For example, with three hosts where one spec fails,
      // cachedResults stays unset, while hostToValidationResult still holds all three per-host
      // results.
      if (!hasErrors) {
         result.cachedResults = cachedResults.values().toArray(new HostApplyConfigData[cachedResults.size()]);
      }

      return result;
   }

      /**
       * Returns the ApplyHostConfigSpecs for the given hosts, built from the deferred settings.
       * Any errors are collected in the faults of the returned data.
       * @param hosts array of host MORs
       * @param rows rows with the deferred settings
       */
      public HostApplyConfigSpecData readHostApplyConfigData(ManagedObjectReference[] hosts, Object[] rows) {
            // The lists are created up front so that every early return hands back non-null faults
            // and an empty map.
            HostApplyConfigSpecData applyConfigSpecs = new HostApplyConfigSpecData();
            applyConfigSpecs.faults = new ArrayList<>();
            applyConfigSpecs.hostApplyConfigMap = new HashMap<>();

            try {
                  ProfileManager profileManger = hostCustomizationsService.getProfileManager(hosts);

                  Map<ManagedObjectReference , DeferredPolicyOptionParameter[]> userInputMap = getDeferredPolicyOptionParameterMap(profileManger, hosts, rows, applyConfigSpecs.faults);
                  // Faults from loading the settings stop the method before any spec-generating
                  // task is started.
                  if (applyConfigSpecs.faults.size() > 0) {
                     logger.error("Can't read host apply config specs, the return host customizations have errors.");
                     return applyConfigSpecs;
                  }

                  return createHostApplyConfigSpecData(profileManger, hosts, userInputMap);
            } catch (Exception e) {
                  // Any exception, including one from looking up the profile manager or parsing
                  // rows, is turned into a single method fault instead of being thrown.
                  applyConfigSpecs.faults.add(MixedUtil.getMethodFault(e));
                  return applyConfigSpecs;
            }
      }

      /**
       * The map is keyed by the host reported in each returned spec, not by the input order; if
       * two specs name the same host, the later one wins.
       */
      private HostApplyConfigSpecData createHostApplyConfigSpecData(ProfileManager profileManager,
                                                                    ManagedObjectReference[] hosts,
                                                                    Map<ManagedObjectReference , DeferredPolicyOptionParameter[]> deferredPolicyOptionParameterMap) {
            HostApplyConfigSpecData applyConfigSpecs = new HostApplyConfigSpecData();
            applyConfigSpecs.faults = new ArrayList<>();
            applyConfigSpecs.hostApplyConfigMap = new HashMap<>();

            ProfileManager.ApplyHostConfigSpec[] applyHostConfigSpecs = generateHostApplyConfigSpecs(profileManager, hosts, deferredPolicyOptionParameterMap, applyConfigSpecs.faults);

            for (ProfileManager.ApplyHostConfigSpec applyHostConfigSpec : applyHostConfigSpecs) {
                  applyConfigSpecs.hostApplyConfigMap.put(applyHostConfigSpec.getHost(), applyHostConfigSpec);
            }
            return applyConfigSpecs;
      }

      private ProfileManager.ApplyHostConfigSpec[] generateHostApplyConfigSpecs(ProfileManager profileManager,
                                                                                ManagedObjectReference[] hosts,
                                                                                Map<ManagedObjectReference , DeferredPolicyOptionParameter[]> userInputMap,
                                                                                List<Exception> faults) {
            // Starts as an empty array so that every failure path returns a non-null, empty
            // result.
            ProfileManager.ApplyHostConfigSpec[] applyHostConfigSpecs = {};
            // With no hosts, no task is started and no fault is recorded.
            if (ArrayUtils.isEmpty(hosts)) {
                  return applyHostConfigSpecs;
            }

            // One customization is built per input host, in input order, including hosts that have
            // no user input.
            ProfileManager.StructuredCustomizations[] hostCustomizationSpecs = getStructuredCustomizations(hosts, userInputMap);

            try {
                  ManagedObjectReference preCheckRemediateTask = profileManager.generateHostConfigTaskSpec(hostCustomizationSpecs);
                  TaskInfo taskInfo = taskMonitor.monitorTask(preCheckRemediateTask);
                  // An error and a result are checked independently, so a task error is recorded
                  // as a fault while any result it also carries is still kept.
                  if (taskInfo.error != null) {
                        logger.error("Pre-check remediate task finished with error.", taskInfo.error);
                        MethodFault methodFault = MixedUtil.getMethodFault(taskInfo.error);
                        faults.add(methodFault);
                  }
                  if (taskInfo.result != null) {
                        applyHostConfigSpecs = (ProfileManager.ApplyHostConfigSpec[]) taskInfo.result;
                  }
            } catch (Exception e) {
                  logger.error("Can't generate generateHostConfigTaskSpec", e);
                  MethodFault methodFault = MixedUtil.getMethodFault(e);
                  faults.add(methodFault);
                  // Returning here skips the empty-result check below, so a failed call adds
                  // exactly one fault.
                  return applyHostConfigSpecs;
            }

            // An empty result gets its own localized fault; a task that both reports an error and
            // returns nothing therefore adds two faults.
            if (ArrayUtils.isEmpty(applyHostConfigSpecs)) {
                  logger.error("Return generateHostConfigTaskSpec result is empty");
                  String errMsg = I18nUtil.getLocalizedString("deferredSettings.errorReadHostApplyConfig");
                  MethodFault methodFault = MixedUtil.getMethodFault(new Exception(errMsg));
                  faults.add(methodFault);
            }

            return applyHostConfigSpecs;
      }

      /**
       * A non-null rows array, even an empty one, is parsed against the hosts' entity names. Only
       * when rows is null are the stored customizations read, and their per-host faults are
       * appended to the caller's list.
       */
      private Map<ManagedObjectReference , DeferredPolicyOptionParameter[]> getDeferredPolicyOptionParameterMap(
                  final ProfileManager profileManger, final ManagedObjectReference[] hosts, final Object[] rows, final List<Exception> faults) throws Exception {
            Map<ManagedObjectReference , DeferredPolicyOptionParameter[]> userInputMap;

            // Rows given - build the Deferred policy options for the given hosts from the rows
            if (rows != null) {
                  Map<ManagedObjectReference, String> hostEntityNameMap = hostCustomizationsService.createHostEntityNameMap(hosts);
                  userInputMap = hostCustomizationsService.createDeferredPolicyOptionParameterMap(rows, hostEntityNameMap);
            }
            // No rows - retrieve the stored Deferred policy options for the given hosts
            else {
                  DeferredPolicyOptionData deferredPolicyData = hostCustomizationsBatchService.getDeferredHostSettingsForHosts(
                              profileManger, hosts);
                  userInputMap = deferredPolicyData.getUserInputMap();
                  faults.addAll(deferredPolicyData.getFaults());
            }
            return userInputMap;
      }

      private ProfileManager.StructuredCustomizations[] getStructuredCustomizations(ManagedObjectReference[] hosts,
                  Map<ManagedObjectReference , DeferredPolicyOptionParameter[]> userInputMap) {
            // The output array has one slot per host, in the same order, so hosts[i] always
            // matches hostCustomizationSpecs[i].
            ProfileManager.StructuredCustomizations[] hostCustomizationSpecs = new ProfileManager.StructuredCustomizations[hosts.length];
            for (int i = 0; i < hosts.length; i++) {
                  ManagedObjectReference hostRef = hosts[i];
                  ProfileManager.StructuredCustomizations hostCustomizationSpec = new ProfileManager.StructuredCustomizations();
                  hostCustomizationSpec.setEntity(hostRef);
                  addCustomizations(userInputMap, hostRef, hostCustomizationSpec);
                  hostCustomizationSpecs[i] = hostCustomizationSpec;
            }
            return hostCustomizationSpecs;
      }

      private void addCustomizations(Map<ManagedObjectReference , DeferredPolicyOptionParameter[]> userInputMap,
                  ManagedObjectReference hostRef, ProfileManager.StructuredCustomizations hostCustomizationSpec) {
            // With a null map or no parameters for the host, the customization is sent with only
            // its entity set and no answer file.
            if(userInputMap == null) {
               return;
            }
            DeferredPolicyOptionParameter[] deferredParams = userInputMap.get(hostRef);
            if (!ArrayUtils.isEmpty(deferredParams)) {
                  AnswerFile customizations = new AnswerFile();
                  customizations.setUserInput(deferredParams);
                  // The created and modified times both come from the current clock.
                  customizations.setCreatedTime(Calendar.getInstance());
                  customizations.setModifiedTime(Calendar.getInstance());
                  hostCustomizationSpec.setCustomizations(customizations);
            }
      }

}
