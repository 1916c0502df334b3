/*
 * Orchestrates the server calls behind the steps of the host customizations wizard: per-host
 * validation, applying user input to answer files, and retrieving the user input stored for hosts.
 * Validation and retrieval submit one Callable per host to a shared thread pool and wait up to one
 * hour via invokeAll. They hand the caller's HTTP request to each worker through SessionUtil and
 * clear it afterwards. Results go into concurrent maps and copy-on-write lists. Failures of
 * individual hosts are collected as errors or faults instead of being thrown, while interruption
 * of the waiting thread is rethrown wrapped in a RuntimeException.
 */
package com.vmware.vsphere.client.hostprofile.impl.hostcustomizations;

import com.vmware.vim.binding.vim.profile.DeferredPolicyOptionParameter;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.host.AnswerFile;
import com.vmware.vim.binding.vim.profile.host.ExecuteResult;
import com.vmware.vim.binding.vim.profile.host.HostApplyProfile;
import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.common.DynamicObject;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.hostprofile.data.DeferredHostSettingsSpec;
import com.vmware.vsphere.client.hostprofile.data.DeferredSettingsValidationResult;
import com.vmware.vsphere.client.hostprofile.data.ExecuteResultWrapper;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;
import com.vmware.vsphere.client.hostprofile.data.h5.HostCustomizationIntermediateValidationResult;
import com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.data.DeferredPolicyOptionData;
import com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.data.DeferredPolicyOptionDataImpl;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Host Customizations sequence services. Handles the different API orchestration
 * for different incremental steps in the host customizations wizard.
 */
public class HostCustomizationsSequenceService {
   private static final Log logger = LogFactory
         .getLog(HostCustomizationsSequenceService.class);

   private final HostCustomizationsService service;
   /**
    * Shared pool that runs the per-host validation and retrieval tasks.
    */
   private final ThreadPoolExecutor threadPool;

   public HostCustomizationsSequenceService(
         HostCustomizationsService service, ThreadPoolExecutor threadPool) {

      this.threadPool = threadPool;
      this.service = service;
   }

   /**
    * Validates the settings on the given hosts.
    *
    * @param deferredPolicyOptionParameterMap is the map containing the current settings set for all the given hosts which will be validated.
    */
   public HostCustomizationIntermediateValidationResult validateHostCustomizations(
         final ManagedObjectReference profileRef,
         final DeferredHostSettingsSpec spec,
         final ManagedObjectReference[] hosts,
         final Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> deferredPolicyOptionParameterMap,
         final PolicyMetadata[] policyMetadata) throws Exception {

      //Validate the settings in a separate task on different thread per host
      final Map<String, ExecuteResultWrapper> cachedResults = new ConcurrentHashMap<String, ExecuteResultWrapper>();
      // Copy-on-write because worker threads append to it concurrently.
      final List<Exception> errors = new CopyOnWriteArrayList<Exception>();
      Collection<Callable<Void>> validationTasks = new ArrayList<Callable<Void>>(hosts.length);
      // Captured on the calling thread, because pool threads do not otherwise carry the request
      // that SessionUtil provides.
      final HttpServletRequest threadContext = SessionUtil.getHttpRequest();
      final Map<ManagedObjectReference, DeferredSettingsValidationResult> allValidationResults =
         new ConcurrentHashMap<ManagedObjectReference, DeferredSettingsValidationResult>();

      // Convert the deferred policy option parameters to ConcurrentMap,
      // because the settings are read from separate threads for each host.
      final Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> deferredPolicyOptionMap =
            new ConcurrentHashMap<ManagedObjectReference, DeferredPolicyOptionParameter[]>(deferredPolicyOptionParameterMap);

      for (final ManagedObjectReference host : hosts) {
         Callable<Void> validationTask = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
               DeferredPolicyOptionParameter[] deferredSettings = deferredPolicyOptionMap.get(host);
               // Nothing to validate when the host has no user inputs and the
               // profile is not to be executed.
               if (ArrayUtils.isEmpty(deferredSettings) 
                     && !spec.executeProfile) {
                  return null;
               }

               // The request is set only after the early-return check. It is cleared in finally,
               // so a pooled thread never keeps this request for later work.
               SessionUtil.setHttpRequest(threadContext);
               try {
                  DeferredSettingsValidationResult validationResult = runValidationOnServer(
                        profileRef,
                        spec,
                        host,
                        deferredSettings,
                        cachedResults,
                        policyMetadata);
                  // ConcurrentHashMap rejects null values, so a null result from
                  // runValidationOnServer raises an exception here. That exception lands in the
                  // catch below and is counted as an error for the host.
                  allValidationResults.put(host, validationResult);
               } catch (Exception e) {
                  logger.warn("Could not validate host: " + host, e);
                  errors.add(e);
               } finally {
                  SessionUtil.setHttpRequest(null);
               }

               return null;
            }

         };
         validationTasks.add(validationTask);
      }
      try {
         // Exceptions inside the tasks are already caught, so the returned futures are not
         // inspected. Tasks still running when the hour expires are cancelled, and their hosts get
         // no validation result.
         threadPool.invokeAll(validationTasks, 1, TimeUnit.HOURS);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
      HostCustomizationIntermediateValidationResult result = new HostCustomizationIntermediateValidationResult();
      // genericErrors is assigned only when some host failed with an exception; otherwise it keeps
      // its default.
      if (!errors.isEmpty()) {
         result.genericErrors = errors;
      }

      // The cached results are returned only when every host validated successfully.
      boolean hasValidationErrors = hasValidationErrors(allValidationResults);
      // Per-host results are always returned, even when some hosts failed. This lets the caller
      // show each host's status.
      result.hostToValidationResult = allValidationResults;
      if (!hasValidationErrors && errors.isEmpty()) {
         result.cachedResults = cachedResults;
      }

      return result;
   }

   /**
    * Returns true when any result's status string differs from the success status; a null status
    * counts as an error. For example, statuses success and success give false, while success and
    * one other status give true. An empty map gives false.
    */
   private boolean hasValidationErrors(Map<ManagedObjectReference, DeferredSettingsValidationResult> allValidationResults) {
      boolean hasValidationErrors = false;
      for (DeferredSettingsValidationResult validationResult :
               allValidationResults.values()) {
         if (!ExecuteResult.Status.success.toString().equals(validationResult.status)) {
            hasValidationErrors = true;
         }
      }

      return hasValidationErrors;
   }

   /** Runs validation through the answer file API on VC 5.1 or later, unless
    *  the profile is to be executed. Otherwise invokes HostProfile.execute().
   */
   private DeferredSettingsValidationResult runValidationOnServer(
         ManagedObjectReference profileRef, 
         final DeferredHostSettingsSpec spec,
         final ManagedObjectReference hostRef,
         DeferredPolicyOptionParameter[] deferredSettings,
         Map<String, ExecuteResultWrapper> cachedResults,
         PolicyMetadata[] policyMetadata) throws Exception {

      DeferredSettingsValidationResult validationResult = null;

      // The answer file API is used only when the profile is not to be executed and the server is
      // 5.1 or later. Any other combination goes through HostProfile.execute, for example an older
      // server with executeProfile false. Only the execute path fills cachedResults.
      if (!spec.executeProfile && HostProfileUtils.isVc51OrLater(profileRef)) {
         ProfileManager profileManager = HostProfileUtils.getProfileManager(
               profileRef.getServerGuid());
         HostApplyProfile applyProfile = service.getHostApplyProfile(profileRef, 
               spec.isNewlyAssociatedProfile, spec.hostApplyProfileWrapper, policyMetadata);
         ProfileManager.AnswerFileOptionsCreateSpec answerFileSpec = new ProfileManager.AnswerFileOptionsCreateSpec();
         // On this branch deferredSettings is non-empty. The calling task returns early for empty
         // settings when executeProfile is false.
         answerFileSpec.userInput = deferredSettings;
         // Set meta info that this is validation
         answerFileSpec.validating = true;

         ProfileManager.AnswerFileValidationResult answerFileResult = 
               profileManager.validateAnswerFile(hostRef, answerFileSpec, applyProfile);

         if (answerFileResult != null) {
            validationResult =  new DeferredSettingsValidationResult(answerFileResult);
         }
      } else {
         HostProfile profile = (HostProfile) ManagedObjectUtil.getManagedObject(profileRef);
         ExecuteResult executeResult = profile.execute(hostRef, deferredSettings);
         if (executeResult != null) {
            validationResult =  new DeferredSettingsValidationResult(executeResult);
            ExecuteResultWrapper resultWrapper =
               new ExecuteResultWrapper(executeResult);
            // Cached results are keyed by the string form of the host reference, not by the
            // reference itself.
            cachedResults.put(ManagedObjectUtil.morefToString(hostRef), resultWrapper);
         }
      } 

      return validationResult;
  }

   /**
    * Applies Host Customizations settings on all the given entities
    *
    * @param rows that contain information about the User Defined Input values set for each host in the setting array
    */
   public OperationResult[] applyHostCustomizations(
         ManagedObjectReference profileRef,
         ManagedObjectReference[] forceValidationOnHosts,
         ManagedObjectReference[] skipValidationOnHosts,
         Object[] rows) throws Exception {

      // Hosts to validate are updated first with validating set to true, then hosts that skip
      // validation with false. Results are concatenated in that order, and a host listed in both
      // arrays is updated twice.
      ProfileManager profileManager = HostProfileUtils.getProfileManager(
            profileRef.getServerGuid());
      Collection<OperationResult> results = new ArrayList<OperationResult>();
      if (!ArrayUtils.isEmpty(forceValidationOnHosts)) {
         Collection<OperationResult> validatingHostsResult = applyDeferredSettings(
               rows, profileManager, forceValidationOnHosts, true);
         results.addAll(validatingHostsResult);
      }

      if (!ArrayUtils.isEmpty(skipValidationOnHosts)) {
         Collection<OperationResult> skipValidationHostsResult = applyDeferredSettings(
               rows, profileManager, skipValidationOnHosts, false);
         results.addAll(skipValidationHostsResult);
      }

      return results.toArray(new OperationResult[results.size()]);
   }

   /** Applies the settings for each host */
   private Collection<OperationResult> applyDeferredSettings(
         Object[] rows, ProfileManager profileManager,
         ManagedObjectReference[] hosts, Boolean validating) throws Exception {

      // Builds one OperationResult per host, converting the rows into user input per host through
      // the host name map.
      Collection<OperationResult> results = new ArrayList<OperationResult>(hosts.length);

      Map<ManagedObjectReference, String> hostEntityNameMap =
         service.createHostEntityNameMap(hosts);
      Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> deferredPolicyOptionParameterMap =
         service.createDeferredPolicyOptionParameterMap(rows, hostEntityNameMap);
      // Each host always gets a result entry. A host without user input gets neither a task nor an
      // error, and a failure on one host does not stop the others.
      for (ManagedObjectReference host : hosts) {
         OperationResult hostResult = new OperationResult();
         hostResult.entity = host;
         try {
            ProfileManager.AnswerFileOptionsCreateSpec createSpec = new ProfileManager.AnswerFileOptionsCreateSpec();
            createSpec.userInput = deferredPolicyOptionParameterMap.get(host);

            if (!ArrayUtils.isEmpty(createSpec.userInput)) {
               createSpec.validating = validating;
               hostResult.task = profileManager.updateAnswerFile(host, createSpec);
            }
         } catch (Exception e) {
            logger.warn("Exception occurred during persistence of deferred host settings ", e);
            // Any exception is recorded as a MethodFault on this host's result instead of being
            // thrown.
            hostResult.error = MixedUtil.getMethodFault(e);
         }
         results.add(hostResult);
      }

      return results;
   }

   /**
    * Gets all host settings for given hosts.
    */
   public DeferredPolicyOptionData getDeferredHostSettings(
         final ManagedObjectReference hostProfileRef,
         final ManagedObjectReference[] hosts,
         final boolean isNewlyAssociatedProfile,
         final ProfileWrapper hostApplyProfileWrapper,
         final PolicyMetadata[] policiesMetadata) throws Exception {

      // Both collections are thread-safe because every per-host task writes into them
      // concurrently.
      List<Exception> faults = new CopyOnWriteArrayList<Exception>();
      Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> cachedResults =
         new ConcurrentHashMap<ManagedObjectReference, DeferredPolicyOptionParameter[]>();
      Collection<Callable<Collection<DynamicObject>>> taskRequests = new ArrayList<Callable<Collection<DynamicObject>>>(hosts.length);
      final HttpServletRequest threadContext = SessionUtil.getHttpRequest();
      // The profile manager, apply profile and host names are fetched once on the calling thread
      // and then only read by the tasks.
      final ProfileManager profileManager = HostProfileUtils.getProfileManager(hostProfileRef.getServerGuid());
      final HostApplyProfile applyProfile = service.getHostApplyProfile(hostProfileRef,
            isNewlyAssociatedProfile, hostApplyProfileWrapper, policiesMetadata);
      final PropertyValue[] hostsNames = service.getEntitiesName(hosts);

      for (final ManagedObjectReference hostRef : hosts) { 
         Callable<Collection<DynamicObject>> callable = new Callable<Collection<DynamicObject>>() {
            @Override
            public Collection<DynamicObject> call() throws Exception {
               try {
                  SessionUtil.setHttpRequest(threadContext);

                  DeferredPolicyOptionParameter[] deferredSettings =
                        extractDeferredHostSettingsFromServer(profileManager, hostRef, applyProfile);

                  // The extraction never returns null, so every host that succeeds gets an entry,
                  // possibly an empty array.
                  if (deferredSettings != null) {
                     cachedResults.put(hostRef, deferredSettings);
                  }
               } catch (Exception e) {
                  String hostName = service.getEntityName(hostsNames, hostRef);
                  logger.warn("Cannot extract deferred host settings on " + hostName, e);

                  // The fault message joins the host name with the cause's message, or the
                  // exception's own message when there is no cause. An example is "hostA -
                  // <message>".
                  Exception detailedException = MixedUtil.getMethodFault(
                     new Exception(hostName + " - "
                           + (e.getCause() != null ? e.getCause() : e).getLocalizedMessage()));

                  faults.add(detailedException);
               } finally {
                  SessionUtil.setHttpRequest(null);
               }

               // The Callable's value is ignored. All output goes through cachedResults and
               // faults.
               return null;
            }
         };
         taskRequests.add(callable);
      }
      try {
         threadPool.invokeAll(taskRequests, 1, TimeUnit.HOURS);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }

      // Hosts whose tasks were cancelled at the timeout appear in neither the map nor the faults.
      return new DeferredPolicyOptionDataImpl(cachedResults, faults);
   }

   private DeferredPolicyOptionParameter[] extractDeferredHostSettingsFromServer(
         ProfileManager profileManager, 
         ManagedObjectReference hostRef, 
         HostApplyProfile applyProfile) throws Exception {

      AnswerFile answerFile;
      // With an apply profile, the answer file is retrieved against that profile; otherwise the
      // host's stored answer file is retrieved.
      if (applyProfile != null) {
         answerFile = profileManager.retrieveAnswerFileForProfile(hostRef, applyProfile);
      } else {
         answerFile = profileManager.retrieveAnswerFile(hostRef);
      }
      DeferredPolicyOptionParameter[] deferredParameters = null;

      if (answerFile != null) {
         deferredParameters = answerFile.userInput;
      } else {
         logger.warn("Execute result is null for host: " + hostRef);
      }

      // A missing answer file or missing user input becomes an empty array, so callers never
      // receive null.
      if (deferredParameters == null) {
         deferredParameters = new DeferredPolicyOptionParameter[0];
      }
      return deferredParameters;
   }
}
