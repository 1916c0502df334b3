/*
 * Creates, edits, deletes and recreates Auto Deploy rules, activates rule lists, and checks or
 * remediates host compliance against the live or working rule set. Each public method takes a
 * server GUID from a reference or spec, gets an AutoDeployService from the factory and its
 * RuleManager, and then works on managed objects fetched through that service. The working rule
 * set is always taken as the first entry of retrieveRuleSetList and the live one as the first
 * entry of getLiveRuleSetList. Several methods overwrite the working set's rule list before acting
 * on it. Long server calls return a task reference that TaskMonitor waits on. Outcomes are
 * reported in OperationResult or ValidationResult, but checks and lookups placed before a try
 * block throw to the caller.
 */
package com.vmware.vsphere.client.h5.autodeploy.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Strings;
import com.vmware.vim.binding.rbd.Rule;
import com.vmware.vim.binding.rbd.Rule.RuleMetadata;
import com.vmware.vim.binding.rbd.Rule.RuleSpec;
import com.vmware.vim.binding.rbd.RuleData;
import com.vmware.vim.binding.rbd.RuleManager;
import com.vmware.vim.binding.rbd.RuleSet;
import com.vmware.vim.binding.rbd.RuleSet.BulkCheckResult;
import com.vmware.vim.binding.rbd.RuleSet.RuleSetSpec;
import com.vmware.vim.binding.rbd.WorkingRuleSet;
import com.vmware.vim.binding.rbd.fault.InvalidRuleSpecFault;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.h5.autodeploy.AutoDeployService;
import com.vmware.vsphere.client.h5.autodeploy.connection.impl.AutoDeployServiceFactory;
import com.vmware.vsphere.client.h5.autodeploy.host.CheckHostComplianceSpec;
import com.vmware.vsphere.client.h5.autodeploy.host.CheckMultiHostComplianceSpec;
import com.vmware.vsphere.client.h5.autodeploy.host.RemediateHostSpec;
import com.vmware.vsphere.client.h5.autodeploy.rule.ActivateRulesSpec;
import com.vmware.vsphere.client.h5.autodeploy.rule.CreateRuleSpec;
import com.vmware.vsphere.client.h5.autodeploy.rule.DeleteRuleSpec;
import com.vmware.vsphere.client.h5.autodeploy.rule.EditRuleContentsSpec;
import com.vmware.vsphere.client.h5.autodeploy.rule.HostComplianceData;
import com.vmware.vsphere.client.h5.autodeploy.rule.RecreateRuleSpec;
import com.vmware.vsphere.client.h5.autodeploy.rule.TestActiveRulesSpec;
import com.vmware.vsphere.client.h5.autodeploy.rule.ValidateRuleContentsSpec;
import com.vmware.vsphere.client.h5.autodeploy.rule.ValidateRuleNameSpec;
import com.vmware.vsphere.client.h5.autodeploy.util.HostComplianceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The auto deploy rule mutation provider. All necessary validations,
 * operations are implemented here.
 */
public class RuleMutationProvider implements MutationProvider {
   /**
    * Passed as the force flag to updateSpec, updateSpecWithTransform and
    * recreateLcmClusterPxeProfile, and unboxed at each call.
    */
   private final static Boolean     SHOULD_FORCE_RULE_UPDATE   =  true;
   private final static Log         _logger                    = LogFactory
                                                                     .getLog(RuleMutationProvider.class);
   private final AutoDeployServiceFactory _serviceFactory;
   private final QueryExecutor      _queryExecutor;
   private final HostOpsPropertyProvider _hostOpsProvider;
   private final TaskMonitor        _taskMonitor;

   /**
    * Gets string from the resource bundle.
    *
    * @param key
    *           the key
    * @return the resource string
    */
   private static String text(String key) {
      // Looks up the key in the "autodeployservice" bundle using this class's loader; used to
      // build the error message when an image profile name cannot be read.
      return ResourceUtil.getString("autodeployservice", key,
            RuleMutationProvider.class.getClassLoader());
   }

   /**
    * Two null references count as equal here; any other pair, including one null and one non-null,
    * is decided by ManagedObjectUtil.areEqual.
    */
   private static boolean areNullOrEqual(ManagedObjectReference object1, ManagedObjectReference object2) {
      if (object1 == null && object2 == null) {
         return true;
      }

      return ManagedObjectUtil.areEqual(object1, object2);
   }

   public RuleMutationProvider(AutoDeployServiceFactory serviceFactory, QueryExecutor queryService,
         HostOpsPropertyProvider hostOpsProvider, TaskMonitor taskMonitor) {
      // checkNotNull returns its argument, so each dependency is null-checked and stored in one
      // step, and a missing one fails construction with NullPointerException.
      this._serviceFactory  = checkNotNull(serviceFactory);
      this._queryExecutor   = checkNotNull(queryService);
      this._hostOpsProvider = checkNotNull(hostOpsProvider);
      // The task monitor is the one dependency that is not null-checked; every method that waits
      // on a server task calls it.
      this._taskMonitor     = taskMonitor;
   }

   /**
    * Replaces the working rule set's whole rule list with the requested rules, pushes the change
    * with update, and only then activates that set. The entity starts as the root folder so that a
    * failure before the rule set lookup still reports an entity.
    */
   public OperationResult apply(
         ManagedObjectReference rootFolderRef, ActivateRulesSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = rootFolderRef;

      try {
         // A null list fails here and ends up in result.error, so it can never be written into the
         // rule set as an empty list.
         checkNotNull(spec.rulesToActivate, "Rules to activate cannot be null.");

         AutoDeployService autoDeployService = _serviceFactory
               .getService(rootFolderRef.getServerGuid());
         RuleManager ruleManager = autoDeployService.getRuleManager();

         ManagedObjectReference[] ruleSetRefs = ruleManager.retrieveRuleSetList();
         // An empty rule set list raises ArrayIndexOutOfBoundsException, which the catch block
         // stores as the result error.
         ManagedObjectReference workingSet = ruleSetRefs[0];
         result.entity = workingSet;

         WorkingRuleSet ruleSet = (WorkingRuleSet) autoDeployService
               .getManagedObject(workingSet);
         RuleSetSpec ruleSetSpec = ruleSet.retrieveSpec();

         ruleSetSpec.ruleList = spec.rulesToActivate;
         ruleSet.update(ruleSetSpec);
         ruleManager.activate(workingSet);

         // Remediation runs only after activation, so hosts are checked against the new live rule
         // set. The first per-host error from applyOnMultiEntity is reported in this result.
         if (!ArrayUtils.isEmpty(spec.hostsToRemediate)) {
            OperationResult[] hostResults = applyOnMultiEntity(spec.hostsToRemediate,
                  new RemediateHostSpec());
            // applyOnMultiEntity returns its results in HashMap order, so "first" means first in
            // that order, not first in spec.hostsToRemediate.
            for (OperationResult hostResult : hostResults) {
               if (hostResult.error != null) {
                  result.error = hostResult.error;
                  break;
               }
            }
         }
      } catch (Exception ex) {
         result.error = ex;
      }

      return result;
   }

   /**
    * Decides whether a rule name is free. Names are compared ignoring case, and a clash is allowed
    * only when the clashing rule is the rule being edited. For example, if a rule "Web" exists and
    * spec.ruleName is "web", the name is valid only when spec.ruleReference points to that same
    * rule.
    */
   public ValidationResult validate(ValidateRuleNameSpec spec) {
      ValidationResult result = new ValidationResult();

      try {
         // A null or empty name throws IllegalArgumentException, which is caught, so result.error
         // is set and result.result stays unset.
         checkArgument(!Strings.isNullOrEmpty(spec.ruleName));

         AutoDeployService autoDeployService = _serviceFactory
               .getService(spec.vcServerGuid);
         RuleManager ruleManager = autoDeployService.getRuleManager();

         ManagedObjectReference ruleWithSameName = null;
         RuleData[] allRulesData = ruleManager.retrieveRuleObjects();
         // The loop stops at the first rule whose name matches, so only that rule is compared with
         // spec.ruleReference.
         for (RuleData ruleData : allRulesData) {
            String ruleName = ruleData.getMetadataObject().name;
            if (ruleName.equalsIgnoreCase(spec.ruleName)) {
               ruleWithSameName = ruleData.rule;
               break;
            }
         }

         Boolean isNameValid = ruleWithSameName == null
               || ManagedObjectUtil.areEqual(ruleWithSameName, spec.ruleReference);
         result.result = isNameValid;
      } catch (Exception ex) {
         result.error = ex;
      }

      return result;
   }

   /**
    * Writes the requested rules into the working rule set without activating it, then checks the
    * test host against that working set. The working set keeps the new rule list after this method
    * returns.
    */
   public ValidationResult validate(TestActiveRulesSpec spec) {
      ValidationResult result = new ValidationResult();

      try {
         checkNotNull(spec.testHost);

         AutoDeployService autoDeployService = _serviceFactory
               .getService(spec.testHost.getServerGuid());
         RuleManager ruleManager = autoDeployService.getRuleManager();

         ManagedObjectReference[] ruleSetRefs = ruleManager.retrieveRuleSetList();
         ManagedObjectReference workingSet = ruleSetRefs[0];
         WorkingRuleSet ruleSet = (WorkingRuleSet) autoDeployService
               .getManagedObject(workingSet);
         RuleSetSpec ruleSetSpec = ruleSet.retrieveSpec();

         ruleSetSpec.ruleList = spec.rulesToActivate;
         ruleSet.update(ruleSetSpec);

         result.result = checkHostCompliance(spec.testHost, ruleSet);
      } catch (Exception ex) {
         result.error = ex;
      }

      return result;
   }

   /**
    * The null check runs outside the try block, so a missing host throws to the caller instead of
    * being put in the result.
    */
   public ValidationResult validate(CheckHostComplianceSpec spec) {
      checkNotNull(spec.host);

      ValidationResult result = new ValidationResult();

      try {
         AutoDeployService autoDeploy = _serviceFactory.getService(spec.host
               .getServerGuid());
         RuleManager ruleManager = autoDeploy.getRuleManager();
         ManagedObjectReference[] liveRuleSetList = ruleManager
               .getLiveRuleSetList();
         // Only the first live rule set is used for the check.
         RuleSet liveRuleSet = (RuleSet) autoDeploy.getManagedObject(liveRuleSetList[0]);

         result.result = checkHostCompliance(spec.host, liveRuleSet);
      } catch (Exception ex) {
         result.error = ex;
      }

      return result;
   }

   /**
    * Checks many hosts in one server task, against either the live rule set or the working set
    * loaded with spec.rulesToActivate. The first check requires that live mode be chosen exactly
    * when no rules are given; for example, isLiveRuleset false with null rules fails. Both checks
    * and the service lookup are outside the try block, so their failures throw to the caller.
    */
   public ValidationResult validate(CheckMultiHostComplianceSpec spec) {
      Validate.isTrue(spec.isLiveRuleset == (spec.rulesToActivate == null));
      Validate.notEmpty(spec.hosts, "No hosts in compliance spce!");
      ValidationResult result = new ValidationResult();

      // The service for every host comes from the first host's server GUID.
      AutoDeployService autoDeployService = _serviceFactory.getService(spec.hosts[0]
            .getServerGuid());
      RuleManager rm = autoDeployService.getRuleManager();
      try {
         RuleSet ruleSet;
         if (spec.isLiveRuleset) {
            ManagedObjectReference[] liveRuleSetList = rm.getLiveRuleSetList();
            ruleSet = (RuleSet) autoDeployService.getManagedObject(liveRuleSetList[0]);
         } else {
            WorkingRuleSet workingRuleSet = getWorkingRuleset(spec.hosts[0].getServerGuid());
            RuleSetSpec ruleSetSpec = workingRuleSet.retrieveSpec();
            ruleSetSpec.ruleList = spec.rulesToActivate;
            workingRuleSet.update(ruleSetSpec);
            // The working set's rule list is overwritten here and stays changed after the call.
            ruleSet = workingRuleSet; // for uniformity
         }
         // The bulk check runs as a task, and monitorTask waits for it; a task error is rethrown
         // so that the catch block records it.
         ManagedObjectReference task = ruleSet.bulkMappingComplianceCheck(spec.hosts);
         TaskInfo taskInfo = _taskMonitor.monitorTask(task);

         if (taskInfo.error != null) {
            throw taskInfo.error;
         }
         // result.result is set only for a successful task whose result is a String token. Any
         // other outcome leaves both result and error unset.
         if (TaskInfo.State.success.equals(taskInfo.state) && taskInfo.result instanceof String) {
            String token = (String) taskInfo.result;
            result.result = retrieveHostsComplianceDataByToken(ruleSet, token);
         }

      } catch (Exception e) {
         result.error = e;
      }

      return result;
   }

   /**
    * Resolves the service again from the GUID and casts the first entry of retrieveRuleSetList to
    * WorkingRuleSet.
    */
   private WorkingRuleSet getWorkingRuleset(String serverGuid) {
      AutoDeployService autoDeployService = _serviceFactory.getService(serverGuid);
      RuleManager ruleManager = autoDeployService.getRuleManager();

      ManagedObjectReference[] ruleSetRefs = ruleManager.retrieveRuleSetList();
      ManagedObjectReference workingSet = ruleSetRefs[0];

      WorkingRuleSet ruleSet = (WorkingRuleSet) autoDeployService.getManagedObject(workingSet);
      return ruleSet;
   }

   /**
    * Fetches the per-host results that the bulk check stored under the token, then turns them into
    * HostComplianceData through a helper built from the host property provider and the query
    * executor.
    */
   private HostComplianceData[] retrieveHostsComplianceDataByToken(RuleSet ruleSet, String token) {
      RuleSet.BulkCheckResult[] results = ruleSet.getComplianceCheckResult(token);
      HostComplianceHelper complianceHelper = new HostComplianceHelper(_hostOpsProvider,
            _queryExecutor);

      HostComplianceData[] hostsData = complianceHelper.retrieveHostItemsData(results);

      return hostsData;
   }

   /**
    * Runs a direct compliance check for one host, with no task, and converts its CheckResult array
    * into data for that host.
    */
   private HostComplianceData checkHostCompliance(ManagedObjectReference host, RuleSet ruleSet) {
      RuleSet.CheckResult[] checkResults =
            ruleSet.mappingComplianceCheck(host);

      HostComplianceData hostData = new HostComplianceHelper(_hostOpsProvider, _queryExecutor)
            .retrieveHostItemsData(host, checkResults);
      return hostData;
   }

   /**
    * CreateRuleSpec is passed where an EditRuleContentsSpec is expected, so creation and editing
    * share the image profile and item extraction helpers. The transform path returns a task, whose
    * result is resolved through findRule. The plain path returns createRule's value directly as
    * the result.
    */
   public OperationResult add(CreateRuleSpec spec) {
      OperationResult opResult = new OperationResult();

      try {
         AutoDeployService autoDeployService = _serviceFactory.getService(spec.vcServerGuid);
         RuleManager ruleManager = autoDeployService.getRuleManager();
         String[] imageProfiles = extractImageProfileNamesFromSpec(spec);

         // There may be no image profile, e.g., LCM cluster PXE profile.
         // But we should surely use the method with transform if it is
         // available.
         if (shouldUseWithTransform(imageProfiles, spec.vcServerGuid)) {
            ManagedObjectReference taskRef = ruleManager.createRuleWithTransform(
                  new RuleMetadata(spec.name), new RuleSpec(spec.patternList, getItemsFromSpec(spec)),
                  imageProfiles, spec.skipImageProfileSignatureCheck);
            handleRuleCreationTask(ruleManager, taskRef, opResult);
         } else {
            opResult.result = ruleManager.createRule(new RuleMetadata(spec.name),
                  new RuleSpec(spec.patternList, getItemsFromSpec(spec)));
         }
      } catch (Exception ex) {
         opResult.error = ex;
      }

      return opResult;
   }

   /**
    * Both null checks run before the try block and throw to the caller. Only the lookup and
    * destroy failures go into opResult.error.
    */
   public OperationResult remove(ManagedObjectReference ruleRef, DeleteRuleSpec spec) {
      checkNotNull(ruleRef, "Null rule ref");
      checkNotNull(ruleRef.getServerGuid(), "Null rule ref server guid");

      OperationResult opResult = new OperationResult();
      opResult.entity = ruleRef;

      try {
         AutoDeployService autoDeployService = _serviceFactory
               .getService(ruleRef.getServerGuid());
         Rule rule = (Rule) autoDeployService.getManagedObject(ruleRef);

         rule.destroy();
      } catch (Exception ex) {
         opResult.error = ex;
      }

      return opResult;
   }

   /**
    * Only InvalidRuleSpecFault is caught, so other failures from validateRule, and the service
    * lookup above, propagate. result.result is set to false first, so a rejected spec reports
    * false together with the fault.
    */
   public ValidationResult validate(ValidateRuleContentsSpec spec) {
      checkNotNull(spec.vcServerGuid, "server guid");

      ValidationResult result = new ValidationResult();
      AutoDeployService autoDeploy = _serviceFactory
            .getService(spec.vcServerGuid);
      RuleManager rm = autoDeploy.getRuleManager();

      result.result = false;

      try {
         rm.validateRule(new RuleSpec(spec.patternList, spec.itemList));
         result.result = true;
      } catch (InvalidRuleSpecFault e) {
         result.error = e;
      }

      return result;
   }

   /**
    * Updates a rule's name, if it changed, and then its patterns and items, forcing the update.
    */
   public OperationResult apply(ManagedObjectReference ruleReference,
         EditRuleContentsSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = ruleReference;

      try {
         // A script bundle alone does not satisfy this check; at least one of location, host
         // profile, image profile or PXE profile must be set.
         checkArgument(
               spec.hostLocation != null || spec.hostProfile != null||
               spec.imageProfile !=null || spec.pxeProfile != null,
               "A rule must contain at least one of the following: image profile, host/pxe profile, location.");

         AutoDeployService autoDeploy = _serviceFactory
               .getService(ruleReference.getServerGuid());
         Rule rule = (Rule) autoDeploy.getManagedObject(ruleReference);

         String ruleName = rule.getMetadata().getName();

         // A change only in letter case, such as "Web" to "WEB", is not applied. A null spec.name
         // throws here and is wrapped by the catch block. The rename is applied before the spec
         // update, so it remains in place if the spec update later fails.
         if (!spec.name.equalsIgnoreCase(ruleName)) {
            rule.updateMetadata(new RuleMetadata(spec.name));
         }

         String[] imageProfiles = extractImageProfileNamesFromSpec(spec);

         // We should surely use the method with transform if it is
         // available.
         if (shouldUseWithTransform(imageProfiles, ruleReference.getServerGuid())) {
            ManagedObjectReference taskRef = rule
                  .updateSpecWithTransform(new RuleSpec(spec.patternList, getItemsFromSpec(spec)),
                        imageProfiles, SHOULD_FORCE_RULE_UPDATE, spec.skipImageProfileSignatureCheck);
            // A task error is stored as it is, without the MethodFault wrapping used in the catch
            // block, and result.result is set even when the task failed.
            TaskInfo taskInfo = _taskMonitor.monitorTask(taskRef);
            if (taskInfo.error != null) {
               result.error = taskInfo.error;
            }
            result.result = taskInfo.result;
         } else {
            rule.updateSpec(new RuleSpec(spec.patternList, getItemsFromSpec(spec)), SHOULD_FORCE_RULE_UPDATE);
         }
      } catch (Exception e) {
         _logger.warn("Passed an invalid rule spec: ", e);

         // Exceptions thrown in this method, including the precondition failure, reach the caller
         // as a MethodFault that carries the original cause and its localized message.
         MethodFault newException = new MethodFault();
         newException.setFaultCause(e);
         newException.setMessage(e.getLocalizedMessage());

         result.error = newException;
      }

      return result;
   }

   /**
    * The hosts array must be non-empty: hosts[0] is read outside any try block, so an empty array
    * throws to the caller.
    */
   public OperationResult[] applyOnMultiEntity(ManagedObjectReference[] hosts, RemediateHostSpec spec) {
      // initialize the map with an empty result for each passed host
      Map<ManagedObjectReference, OperationResult> result = new HashMap<ManagedObjectReference, OperationResult>();
      for (ManagedObjectReference host : hosts) {
         OperationResult opResult = new OperationResult();
         opResult.entity = host;
         result.put(host, opResult);
      }

      // The live rule set comes from the first host's server, and every host is checked against
      // it.
      RuleSet liveRuleSet = getLiveRuleSet(hosts[0].getServerGuid());
      List<RuleSet.BulkCheckResult> hostsCheckResults = new ArrayList<RuleSet.BulkCheckResult>();

      for (int i = 0; i < hosts.length; i++) {
         RuleSet.CheckResult[] mappingViolations = null;
         try {
            // One by one check if that particular host has violation
            mappingViolations = liveRuleSet.mappingComplianceCheck(hosts[i]);
         } catch (Exception e) {
            // If there is an exception on checking the host, sadly we have to
            // not handle healing for it. So set the exception error and move on
            // to the next one.
            _logger.error(e);
            result.get(hosts[i]).error= e;
         }
         // A host with no violations is left out of remediation, and its result keeps no error.
         // For example, with hosts A, B and C, where A's check throws, B has violations and C has
         // none, only B is remediated; A carries its check error and C carries no error.
         if (mappingViolations != null && mappingViolations.length > 0) {
            hostsCheckResults.add(new RuleSet.BulkCheckResult(mappingViolations, hosts[i]));
         }
      }

      ManagedObjectReference masterTask = null;

      // No remediation task is started when no host has violations.
      if (hostsCheckResults.size() > 0) {
         // Based on the check results do also the healing
         // If we have an exception at this point we will set the error for
         // all the checked hosts. This again, is because we don't know for
         // which of the hosts the healing failed.
         try {
            masterTask = liveRuleSet.bulkRemediateMapping(hostsCheckResults
                  .toArray(new RuleSet.BulkCheckResult[hostsCheckResults.size()]));
            TaskInfo taskInfo = _taskMonitor.monitorTask(masterTask);
            if (taskInfo.error != null) {
               throw taskInfo.error;
            }
         } catch (Exception e) {
            _logger.error(e);
            for (BulkCheckResult bulkResult : hostsCheckResults) {
               result.get(bulkResult.host).error = e;
            }
         }
      }

      // The array follows HashMap iteration order, which is not the order of the hosts argument;
      // callers find hosts through each result's entity.
      OperationResult[] opResults = result.values().toArray(new OperationResult[result.size()]);
      return opResults;
   }

   /**
    * The service lookup and the recreate call run outside the try block, so their failures throw
    * to the caller. Only failures while monitoring the task are converted with
    * MixedUtil.getMethodFault.
    */
   public OperationResult apply(
         ManagedObjectReference ruleReference,
         RecreateRuleSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = ruleReference;

      AutoDeployService autoDeploy = _serviceFactory
            .getService(ruleReference.getServerGuid());
      Rule rule = (Rule) autoDeploy.getManagedObject(ruleReference);

      ManagedObjectReference taskRef = rule
            .recreateLcmClusterPxeProfile(SHOULD_FORCE_RULE_UPDATE, false);

      try {
         TaskInfo taskInfo = _taskMonitor.monitorTask(taskRef);
         if (taskInfo.error != null) {
            result.error = taskInfo.error;
         }
         // The task result is copied even when the task reported an error.
         result.result = taskInfo.result;
      } catch (Exception e) {
         _logger.warn("Error when monitoring a task: ", e);
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   private RuleSet getLiveRuleSet(String serverGuid) {
      AutoDeployService autoDeploy = _serviceFactory.getService(serverGuid);
      RuleManager ruleManager = autoDeploy.getRuleManager();
      ManagedObjectReference[] liveRuleSetList = ruleManager
            .getLiveRuleSetList();
      // An empty live rule set list raises ArrayIndexOutOfBoundsException to the caller.
      RuleSet liveRuleSet = (RuleSet) autoDeploy.getManagedObject(liveRuleSetList[0]);
      return liveRuleSet;
   }

   /**
    * Returns no names when the spec or its image profile is null, and otherwise exactly one name,
    * read as the "name" property through the query executor. A null name fails with the localized
    * message from the resource bundle.
    */
   private String[] extractImageProfileNamesFromSpec(EditRuleContentsSpec spec)
         throws Exception {
      if (spec == null || spec.imageProfile == null) {
         return new String[] { };
      }

      String imageProfileName = (String) _queryExecutor.getProperty(spec.imageProfile,
            "name");
      checkNotNull(imageProfileName, text("host.profile.cannotRetrieveNameError"));

      return new String[] { imageProfileName };
   }

   /**
    * Picks the transform call when any image profile name exists or the server is vCenter 7.0 or
    * later. For example, a rule with no image profile on an older server uses the plain call,
    * while any rule with an image profile uses the transform call. Because of this, the plain path
    * never drops an image profile.
    */
   private boolean shouldUseWithTransform(String[] imageProfiles, String vcServerGuid) {
      return imageProfiles.length > 0
            || VcServiceUtil.is70VcOrLaterByServerGuid(vcServerGuid, true);
   }

   /**
    * Waits for the creation task. On a task error, only the error is set. Otherwise, the task
    * result's string form is passed to findRule and its return value becomes the result. A
    * monitoring exception is logged and converted with MixedUtil.getMethodFault.
    */
   private void handleRuleCreationTask(RuleManager ruleManager, ManagedObjectReference createRuleTaskRef,
         OperationResult opResult) {
      try {
         TaskInfo taskInfo = _taskMonitor.monitorTask(createRuleTaskRef);

         if (taskInfo.error != null) {
            opResult.error = taskInfo.error;
         } else {
            opResult.result = ruleManager.findRule(taskInfo.result.toString());
         }
      } catch (Exception e) {
         _logger.warn("Error when monitoring a task: ", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
   }

   /**
    * Collects the set items in a fixed order: location, host profile, PXE profile, then script
    * bundle. The image profile is never included here, because it travels only as a name to the
    * transform calls.
    */
   private static ManagedObjectReference[] getItemsFromSpec( EditRuleContentsSpec spec) {
      ArrayList<ManagedObjectReference> items = new ArrayList<ManagedObjectReference>();
      if (spec.hostLocation != null) {
         items.add(spec.hostLocation);
      }
      if (spec.hostProfile != null) {
         items.add(spec.hostProfile);
      }
      if (spec.pxeProfile != null) {
         items.add(spec.pxeProfile);
      }
      if( spec.scriptBundle != null ) {
         items.add(spec.scriptBundle);
      }

      return items.toArray(new ManagedObjectReference[0]);
   }
}
