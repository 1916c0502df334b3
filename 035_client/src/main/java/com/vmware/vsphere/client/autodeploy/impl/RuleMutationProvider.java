/*
 * Carries out rule changes and rule checks against the auto-deploy service. Each public method
 * takes a spec, resolves the service from a server GUID through the factory, and reports into an
 * OperationResult or ValidationResult, mostly storing exceptions in the error field instead of
 * throwing. Activation and test paths write the requested rule list into the working rule set, the
 * first entry of retrieveRuleSetList. Compliance and remediation read the first live rule set
 * instead. Activation can chain into applyOnMultiEntity to remediate hosts, and single-host checks
 * share checkHostCompliance, which turns raw check results into HostComplianceData.
 */
package com.vmware.vsphere.client.autodeploy.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.vmware.vim.binding.rbd.Rule;
import com.vmware.vim.binding.rbd.RuleData;
import com.vmware.vim.binding.rbd.RuleManager;
import com.vmware.vim.binding.rbd.RuleSet;
import com.vmware.vim.binding.rbd.WorkingRuleSet;
import com.vmware.vim.binding.rbd.fault.InvalidRuleSpecFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.autodeploy.AutoDeployService;
import com.vmware.vsphere.client.autodeploy.connection.impl.AutoDeployServiceFactory;
import com.vmware.vsphere.client.autodeploy.host.CheckHostComplianceSpec;
import com.vmware.vsphere.client.autodeploy.host.CheckMultiHostComplianceSpec;
import com.vmware.vsphere.client.autodeploy.host.RemediateHostSpec;
import com.vmware.vsphere.client.autodeploy.rule.ActivateRulesSpec;
import com.vmware.vsphere.client.autodeploy.rule.CreateRuleSpec;
import com.vmware.vsphere.client.autodeploy.rule.DeleteRuleSpec;
import com.vmware.vsphere.client.autodeploy.rule.EditRuleContentsSpec;
import com.vmware.vsphere.client.autodeploy.rule.HostComplianceData;
import com.vmware.vsphere.client.autodeploy.rule.TestActiveRulesSpec;
import com.vmware.vsphere.client.autodeploy.rule.ValidateRuleContentsSpec;
import com.vmware.vsphere.client.autodeploy.rule.ValidateRuleNameSpec;
import com.vmware.vsphere.client.autodeploy.util.HostComplianceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory.getLog(RuleMutationProvider.class);

   private final AutoDeployServiceFactory _serviceFactory;
   private final QueryExecutor _queryExecutor;
   private final HostOpsPropertyProvider _hostOpsProvider;

   /**
    * Looks up a localized message in the autodeployservice bundle, loaded through this class's
    * class loader.
    */
   private static String text(String key) {
      return ResourceUtil.getString("autodeployservice", key,
            RuleMutationProvider.class.getClassLoader());
   }

   /**
    * Two nulls count as equal without consulting ManagedObjectUtil; every other pair, including a
    * single null, is decided by ManagedObjectUtil.areEqual.
    */
   private static boolean areNullOrEqual(ManagedObjectReference object1, ManagedObjectReference object2) {
      if (object1 == null && object2 == null) {
         return true;
      }

      return ManagedObjectUtil.areEqual(object1, object2);
   }

   public RuleMutationProvider(AutoDeployServiceFactory serviceFactory,
         QueryExecutor queryExecutor, HostOpsPropertyProvider hostOpsProvider) {
      // Fails fast on any missing collaborator, so later methods use the fields without null
      // checks.
      _serviceFactory = Preconditions.checkNotNull(serviceFactory);
      _queryExecutor = Preconditions.checkNotNull(queryExecutor);
      _hostOpsProvider = Preconditions.checkNotNull(hostOpsProvider);
   }

   public OperationResult apply(ManagedObjectReference rootFolderRef,
         ActivateRulesSpec spec) {
      OperationResult result = new OperationResult();
      // The result is tied to the root folder passed in, whose server GUID also selects the
      // service.
      result.entity = rootFolderRef;

      try {
         Preconditions.checkNotNull(spec.rulesToActivate, "Rules to activate cannot be null.");

         AutoDeployService autoDeployService = _serviceFactory.getService(rootFolderRef
               .getServerGuid());

         RuleManager ruleManager = autoDeployService.getRuleManager();

         // Get the working set
         ManagedObjectReference[] ruleSetRefs = ruleManager.retrieveRuleSetList();
         // The first entry of the rule set list is treated as the working set that gets edited and
         // activated.
         ManagedObjectReference workingSet = ruleSetRefs[0];

         // Get the rule set object
         WorkingRuleSet ruleSet = (WorkingRuleSet)
               autoDeployService.getManagedObject(workingSet);

         // Retrieve the working set spec and update it with the rule spec
         RuleSet.RuleSetSpec ruleSetSpec = ruleSet.retrieveSpec();
         // The requested list replaces the whole rule list, so the activated order is exactly
         // spec.rulesToActivate. The update must come before activate, or the previous list would
         // go live.
         ruleSetSpec.ruleList = spec.rulesToActivate;

         // Update the working rule set
         ruleSet.update(ruleSetSpec);

         // Activate the working rule set
         ruleManager.activate(workingSet);

         // Remediation runs only after activation succeeds, so hosts are checked against the newly
         // live set. The result takes the task of the last remediation entry, which
         // applyOnMultiEntity sets to one master task for all, and keeps the first error met.
         if (!ArrayUtil.isNullOrEmpty(spec.hostsToRemediate)) {
            OperationResult[] remediateResults =
                  applyOnMultiEntity(spec.hostsToRemediate, new RemediateHostSpec());
            for (OperationResult remediateResult : remediateResults) {
               result.task = remediateResult.task;
               if (result.error == null && remediateResult.error != null) {
                  result.error = remediateResult.error;
               }
            }
         }
      } catch (Exception ex) {
         // Any failure, including a null rule list, is reported in the result instead of thrown.
         result.error = ex;
      }

      return result;
   }

   public ValidationResult validate(ValidateRuleNameSpec spec) {
      ValidationResult result = new ValidationResult();

      try {
         // A null or empty name fails here and ends up as the result's error.
         Preconditions.checkArgument(!Strings.isNullOrEmpty(spec.ruleName));

         AutoDeployService autoDeployService = _serviceFactory.getService(spec.vcServerGuid);

         RuleManager ruleManager = autoDeployService.getRuleManager();

         ManagedObjectReference ruleWithSameName = null;

         RuleData[] allRulesData = ruleManager.retrieveRuleObjects();

         // Names are compared without case, and the first match ends the scan.
         for (RuleData ruleData : allRulesData) {
            String ruleName = ruleData.getMetadataObject().name;
            if (ruleName.equalsIgnoreCase(spec.ruleName)) {
               ruleWithSameName = ruleData.rule;
               break;
            }
         }

         // A name is valid when no rule uses it, or when the rule that uses it is
         // spec.ruleReference. For example, renaming rule A to "a" passes if only A holds that
         // name.
         Boolean isNameValid = ruleWithSameName == null
               || ManagedObjectUtil.areEqual(ruleWithSameName, spec.ruleReference);

         result.result = isNameValid;

      } catch (Exception ex) {
         result.error = ex;
      }

      return result;
   }

   public ValidationResult validate(TestActiveRulesSpec spec) {
      ValidationResult result = new ValidationResult();

      try {
         Preconditions.checkNotNull(spec.testHost);

         AutoDeployService autoDeployService = _serviceFactory.getService(spec.testHost.getServerGuid());

         RuleManager ruleManager = autoDeployService.getRuleManager();

         // Get the working set
         ManagedObjectReference[] ruleSetRefs = ruleManager.retrieveRuleSetList();
         ManagedObjectReference workingSet = ruleSetRefs[0];

         // Get the rule set object
         WorkingRuleSet ruleSet = (WorkingRuleSet)
               autoDeployService.getManagedObject(workingSet);

         // Retrieve the working set spec and update it with the rule spec
         RuleSet.RuleSetSpec ruleSetSpec = ruleSet.retrieveSpec();
         // Unlike activation, the working set is updated but not activated, and the host is then
         // checked against that working set, so a candidate rule list can be tested.
         ruleSetSpec.ruleList = spec.rulesToActivate;

         ruleSet.update(ruleSetSpec);

         result.result = checkHostCompliance(spec.testHost, ruleSet);

      } catch (Exception ex) {
         result.error = ex;
      }

      return result;
   }

   public ValidationResult validate(CheckHostComplianceSpec spec) {
      // This check sits outside the try, so a missing host throws instead of being reported in the
      // result.
      Preconditions.checkNotNull(spec.host);
      ValidationResult result = new ValidationResult();
      try {
         AutoDeployService autoDeploy = _serviceFactory.getService(spec.host.getServerGuid());
         RuleManager ruleManager = autoDeploy.getRuleManager();

         ManagedObjectReference[] liveRuleSetList = ruleManager.getLiveRuleSetList();
         // A single host is checked against the first live rule set, not the working set.
         RuleSet liveRuleSet = (RuleSet) autoDeploy.getManagedObject(liveRuleSetList[0]);

         result.result = checkHostCompliance(spec.host, liveRuleSet);
      } catch (Exception ex) {
         result.error = ex;
      }

      return result;
   }

   public ValidationResult validate(CheckMultiHostComplianceSpec spec) {
      // The live rule set is used exactly when no rule list is given; a spec with both or neither
      // fails this check and throws.
      Validate.isTrue(spec.isLiveRuleset == (spec.rulesToActivate == null));
      Validate.notEmpty(spec.hosts, "No hosts in compliance spce!");

      ValidationResult result = new ValidationResult();

      // The first host's server GUID selects the service for all hosts. This lookup and the
      // validations above run outside the try, so their failures propagate.
      AutoDeployService autoDeployService = _serviceFactory.getService(spec.hosts[0].getServerGuid());
      RuleManager rm = autoDeployService.getRuleManager();

      try {
         RuleSet ruleSet;
         if (spec.isLiveRuleset) {
            ManagedObjectReference[] liveRuleSetList = rm.getLiveRuleSetList();
            ruleSet = (RuleSet) autoDeployService.getManagedObject(liveRuleSetList[0]);
         } else {
            WorkingRuleSet workingRuleSet = getWorkingRuleset(spec.hosts[0].getServerGuid());
            RuleSet.RuleSetSpec ruleSetSpec = workingRuleSet.retrieveSpec();
            ruleSetSpec.ruleList = spec.rulesToActivate;
            workingRuleSet.update(ruleSetSpec);
            ruleSet = workingRuleSet;
         }

         // The bulk check returns a task reference, which becomes the validation result for the
         // caller to follow.
         ManagedObjectReference task = ruleSet.bulkMappingComplianceCheck(spec.hosts);
         result.result = task;

      } catch (Exception e) {
         result.error = e;
      }

      return result;
   }

   /**
    * Same working-set lookup as in apply: the first entry of retrieveRuleSetList, cast to
    * WorkingRuleSet.
    */
   private WorkingRuleSet getWorkingRuleset(String serverGuid) {
      AutoDeployService autoDeployService = _serviceFactory.getService(serverGuid);

      RuleManager ruleManager = autoDeployService.getRuleManager();

      // Get the working set
      ManagedObjectReference[] ruleSetRefs = ruleManager.retrieveRuleSetList();
      ManagedObjectReference workingSet = ruleSetRefs[0];

      // Get the rule set object
      WorkingRuleSet ruleSet = (WorkingRuleSet) autoDeployService.getManagedObject(workingSet);
      return ruleSet;
   }

   private HostComplianceData checkHostCompliance(ManagedObjectReference host, RuleSet ruleSet) {
      // Runs the service-side mapping check for one host, then lets HostComplianceHelper combine
      // those results with host data from the host ops provider and the query executor.
      RuleSet.CheckResult[] checkResults = ruleSet.mappingComplianceCheck(host);

      HostComplianceData hostData = new HostComplianceHelper(_hostOpsProvider, _queryExecutor)
            .retrieveHostItemsData(host, checkResults);

      return hostData;
   }

   public OperationResult add(CreateRuleSpec spec) {
      OperationResult opResult = new OperationResult();

      try {
         AutoDeployService autoDeployService = _serviceFactory.getService(spec.vcServerGuid);

         RuleManager ruleManager = autoDeployService.getRuleManager();

         // With an image profile, the profile's name is queried and passed to the transform
         // variant, whose return value is stored as the task. Without one, the rule is created
         // directly and the return value is stored as the result.
         if (spec.imageProfile != null) {
            String imageProfileName = (String) _queryExecutor.getProperty(
                  spec.imageProfile, "name");

            Preconditions.checkNotNull(imageProfileName, "Image profile name cannot be retrieved.");

            opResult.task = ruleManager.createRuleWithTransform(
                  new Rule.RuleMetadata(spec.name),
                  new Rule.RuleSpec(spec.patternList, spec.itemList),
                  new String[] { imageProfileName },
                  spec.skipImageProfileSignatureCheck);

         } else {
            opResult.result = ruleManager.createRule(new Rule.RuleMetadata(spec.name),
                  new Rule.RuleSpec(spec.patternList, spec.itemList));
         }

      } catch (Exception ex) {
         opResult.error = ex;
      }

      return opResult;
   }

   public OperationResult remove(ManagedObjectReference ruleRef, DeleteRuleSpec spec) {
      // Both checks run before the try, so a null reference or GUID throws instead of being
      // reported.
      Preconditions.checkNotNull(ruleRef, "Null rule ref");
      Preconditions.checkNotNull(ruleRef.getServerGuid(), "Null rule ref server guid");

      OperationResult opResult = new OperationResult();
      opResult.entity = ruleRef;

      try {
         AutoDeployService autoDeployService = _serviceFactory.getService(ruleRef.getServerGuid());
         Rule rule = (Rule) autoDeployService.getManagedObject(ruleRef);
         rule.destroy();

      } catch (Exception ex) {
         opResult.error = ex;
      }

      return opResult;
   }

   public ValidationResult validate(ValidateRuleContentsSpec spec) {
      Preconditions.checkNotNull(spec.vcServerGuid, "server guid");
      ValidationResult result = new ValidationResult();

      AutoDeployService autoDeploy = _serviceFactory.getService(spec.vcServerGuid);
      RuleManager rm = autoDeploy.getRuleManager();

      // Starts false, so a rejected spec leaves false with the fault as error. Faults other than
      // InvalidRuleSpecFault are not caught and propagate.
      result.result = false;
      try {
         rm.validateRule(new Rule.RuleSpec(spec.patternList, spec.itemList));
         result.result = true;
      } catch (InvalidRuleSpecFault e) {
         result.error = e;
      }
      return result;
   }

   public OperationResult apply(ManagedObjectReference rule, EditRuleContentsSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = rule;

      try {
         // A spec needs at least one item or an image profile. Otherwise the argument check throws
         // and is reported through the wrapped error below.
         Preconditions.checkArgument(
               !ArrayUtil.isNullOrEmpty(spec.itemList) || spec.imageProfile != null,
               "A rule must contain at least one of the following: image profile, host profile, location.");

         AutoDeployService autoDeploy = _serviceFactory
               .getService(rule.getServerGuid());
         Rule r = (Rule) autoDeploy.getManagedObject(rule);

         String ruleName = r.getMetadata().getName();
         // Metadata is rewritten only when the name differs ignoring case, so a change of case
         // alone is not applied.
         if (!spec.name.equalsIgnoreCase(ruleName)) {
            r.updateMetadata(new Rule.RuleMetadata(spec.name));
         }

         if (spec.imageProfile != null) {
            String imageProfileName = (String) _queryExecutor.getProperty(
                  spec.imageProfile, "name");

            Preconditions.checkNotNull(imageProfileName, "Image profile name cannot be retrieved.");

            // The image profile path uses the transform update, whose return value becomes the
            // task; the plain path below sets no task.
            result.task = r.updateSpecWithTransform(
                  new Rule.RuleSpec(spec.patternList, spec.itemList),
                  new String[] { imageProfileName },
                  true,
                  spec.skipImageProfileSignatureCheck);

         } else {
            r.updateSpec(new Rule.RuleSpec(spec.patternList, spec.itemList), true);
         }
      } catch (Exception e) {
         _logger.warn("Passed an invalid rule spec: ", e);
         // Every failure, precondition errors included, is wrapped in a MethodFault that carries
         // the original as its cause and its localized message.
         MethodFault newException = new MethodFault();
         newException.setFaultCause(e);
         newException.setMessage(e.getLocalizedMessage());
         result.error = newException;
      }

      return result;
   }

   public OperationResult[] applyOnMultiEntity(ManagedObjectReference[] hosts, RemediateHostSpec spec) {
      // Keyed by host so per-host errors can be attached. A HashMap keeps no order, so the
      // returned array need not follow the order of hosts, and a repeated host yields one entry.
      Map<ManagedObjectReference, OperationResult> result = new HashMap<>();

      // Initialize the result operation map
      for (ManagedObjectReference host : hosts) {
         OperationResult opResult = new OperationResult();
         opResult.entity = host;
         result.put(host, opResult);
      }

      // Get the live rule set
      RuleSet liveRuleSet = getLiveRuleSet(hosts[0].getServerGuid());

      // Get the compliance check results for the hosts to remediate
      List<RuleSet.BulkCheckResult> hostsCheckResults = new ArrayList<>();
      for (int i = 0; i < hosts.length; i++) {
         RuleSet.CheckResult[] mappingViolations = null;
         try {
            // A failed check records the error on that host only and leaves its violations null,
            // which keeps it out of remediation.
            mappingViolations = liveRuleSet.mappingComplianceCheck(hosts[i]);
         } catch (Exception e) {
            _logger.error(e);
            result.get(hosts[i]).error = e;
         }

         // Hosts with no violations are skipped. For example, of three hosts with only one out of
         // compliance, only that one is sent to bulk remediation.
         if (mappingViolations != null && mappingViolations.length > 0) {
            hostsCheckResults.add(new RuleSet.BulkCheckResult(mappingViolations, hosts[i]));
         }
      }

      // Remediate the compliance result
      ManagedObjectReference masterTask = null;
      // One bulk call remediates all non-compliant hosts. If it throws, the same exception is
      // recorded on each of those hosts but not on the compliant ones.
      if (hostsCheckResults.size() > 0) {
         try {
            masterTask = liveRuleSet.bulkRemediateMapping(hostsCheckResults.toArray(new RuleSet.BulkCheckResult[hostsCheckResults.size()]));
         } catch (Exception e) {
            _logger.error(e);
            for (RuleSet.BulkCheckResult bulkResult : hostsCheckResults) {
               result.get(bulkResult.host).error = e;
            }
         }
      }

      OperationResult[] opResults = result.values().toArray(new OperationResult[result.size()]);

      // Set the master task in each result item
      for (OperationResult res : opResults) {
         // Every entry gets the same master task, which stays null when nothing needed remediation
         // or the bulk call failed.
         res.task = masterTask;
      }

      return opResults;
   }

   /**
    * Takes the first entry of the live rule set list, the same choice the compliance checks make.
    */
   private RuleSet getLiveRuleSet(String serverGuid) {
      AutoDeployService autoDeploy = _serviceFactory.getService(serverGuid);
      RuleManager ruleManager = autoDeploy.getRuleManager();
      ManagedObjectReference[] liveRuleSetList = ruleManager.getLiveRuleSetList();
      RuleSet liveRuleSet = (RuleSet) autoDeploy.getManagedObject(liveRuleSetList[0]);
      return liveRuleSet;
   }
}
