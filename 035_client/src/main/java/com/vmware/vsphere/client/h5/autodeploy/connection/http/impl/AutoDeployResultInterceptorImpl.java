/*
 * Tags the managed object references found in AutoDeploy call results and faults with the guid of
 * the server the call went to. The guid is read from the invocation context under the key given to
 * the constructor. In this package, HttpClientConfigFactoryImpl stores it there through a
 * ServerGuidContextHandler that uses the same key. handleReturnVal matches the return value
 * against each known result shape and sets the guid on every reference it reaches, editing the
 * objects in place. handleSoapFault does the same for the object carried by a NoPermission fault,
 * and both then hand the value to the base interceptor.
 */
package com.vmware.vsphere.client.h5.autodeploy.connection.http.impl;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.vmware.vim.binding.rbd.HostOps.HostAssociation;
import com.vmware.vim.binding.rbd.Rule.RuleSpec;
import com.vmware.vim.binding.rbd.RuleData;
import com.vmware.vim.binding.rbd.RuleSet.BulkCheckResult;
import com.vmware.vim.binding.rbd.RuleSet.CheckResult;
import com.vmware.vim.binding.rbd.RuleSet.RuleSetSpec;
import com.vmware.vim.binding.rbd.ServiceContent;
import com.vmware.vim.binding.rbd.fault.NoPermission;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vise.vim.commons.vmomi.response.ResultInterceptorImpl;

/**
 * Injects server guid into AutoDeploy hightly context dependent objects
 * returned from the server.
 *
 * Inspects the return value and exception. Injects the current server guid into
 * the ones that are highly context dependable. Like managed object references
 * or the list of managed object references: - the ones returned from
 * ServiceManager api (e.g., When querying objects from server) - Those from
 * pxeManager, ruleManager, configManager - included in the above mentioned
 * object references
 *
 */
public class AutoDeployResultInterceptorImpl extends ResultInterceptorImpl {

   /**
    * Context key to read the guid from. It must equal the key the request-side handler writes
    * under, or getServerGuid finds nothing and no tagging happens.
    */
   private final String _serverGuidKey;

   public AutoDeployResultInterceptorImpl(String serverGuidKey) {
      _serverGuidKey = Preconditions.checkNotNull(serverGuidKey);
   }

   @Override
   public Object handleReturnVal(Object returnVal, InvocationContext context) {
      // The guid is absent when nothing was stored under the key, and the value then passes to the
      // base class untouched.
      Optional<String> serverGuidValue = getServerGuid(context);
      if (!serverGuidValue.isPresent()) {
         // nothing to do without knowing from which server the object is coming
         return super.handleReturnVal(returnVal, context);
      }
      String serverGuid = serverGuidValue.get();
      // Each type check is a separate if, not an else-if chain, and none of them replaces
      // returnVal. The same instance, now tagged in place, reaches super at the end.
      if (returnVal instanceof ManagedObjectReference) {
         ManagedObjectReference moRef = (ManagedObjectReference) returnVal;
         moRef.setServerGuid(serverGuid);
      }
      if (returnVal instanceof ManagedObjectReference[]) {
         ManagedObjectReference[] moRefArray = (ManagedObjectReference[]) returnVal;
         for (ManagedObjectReference moRef : moRefArray) {
            moRef.setServerGuid(serverGuid);
         }
      }

      // Only the rule, PXE and config manager references of the service content are tagged; its
      // other fields are left as returned.
      if (returnVal instanceof ServiceContent) {
         ServiceContent content = (ServiceContent) returnVal;
         content.ruleManager.setServerGuid(serverGuid);
         content.pxeManager.setServerGuid(serverGuid);
         content.configManager.setServerGuid(serverGuid);
      }

      if (returnVal instanceof RuleSpec) {
         RuleSpec spec = (RuleSpec) returnVal;
         handleRuleSpec(spec, serverGuid);
      }

      // Each rule entry has two levels tagged: its own rule reference, and through handleRuleSpec
      // the item references inside its spec.
      if (returnVal instanceof RuleData[]) {
         RuleData[] ruleDataArray = (RuleData[]) returnVal;
         ruleDataArray = MoreObjects.firstNonNull(ruleDataArray, new RuleData[0]);

         for (RuleData ruleData : ruleDataArray) {
            ManagedObjectReference ruleRef = ruleData.rule;
            ruleRef.setServerGuid(serverGuid);
            handleRuleSpec(ruleData.getSpecObject(), serverGuid);
         }
      }

      if (returnVal instanceof RuleSetSpec) {
         RuleSetSpec spec = (RuleSetSpec) returnVal;
         ManagedObjectReference[] moRefArray = spec.getRuleList();
         moRefArray = MoreObjects.firstNonNull(moRefArray, new ManagedObjectReference[0]);
         for (ManagedObjectReference moRef : moRefArray) {
            moRef.setServerGuid(serverGuid);
         }
      }

      // The same helper is used by the bulk branch below for the check results nested in each
      // host's result.
      if (returnVal instanceof CheckResult[]) {
         CheckResult[] checkResults = (CheckResult[]) returnVal;
         checkResults = MoreObjects.firstNonNull(checkResults, new CheckResult[0]);
         handleCheckResults(checkResults, serverGuid);
      }

      // The host reference and the association list are null-checked separately, so an entry
      // missing one still has the other tagged.
      if (returnVal instanceof HostAssociation[]) {
         HostAssociation[] associations = (HostAssociation[]) returnVal;
         associations = MoreObjects.firstNonNull(associations, new HostAssociation[0]);
         for (HostAssociation association : associations) {
            if (association.hostMoref != null) {
               association.hostMoref.setServerGuid(serverGuid);
            }
            if (association.associations != null) {
               for (ManagedObjectReference moref : association.associations) {
                  moref.setServerGuid(serverGuid);
               }
            }
         }
      }

      // For each host result, the host reference is tagged and its nested check results go through
      // handleCheckResults.
      if (returnVal instanceof BulkCheckResult[]) {
         BulkCheckResult[] bulkCheckResults = (BulkCheckResult[]) returnVal;
         for (BulkCheckResult bcr : bulkCheckResults) {
            if (bcr.host != null) {
               bcr.host.setServerGuid(serverGuid);
            }
            if (bcr.checkResult != null) {
               handleCheckResults(bcr.checkResult, serverGuid);
            }
         }
      }

      // The base interceptor always runs last, so its handling sees the references already
      // carrying the guid.
      return super.handleReturnVal(returnVal, context);
   }

   /**
    * Both the current and the expected item of each result get the guid; a null item is skipped.
    */
   private void handleCheckResults(CheckResult[] checkResults, String serverGuid) {
      for (CheckResult checkResult : checkResults) {
         ManagedObjectReference ref = checkResult.currentItem;
         if (ref != null) {
            ref.setServerGuid(serverGuid);
         }

         ref = checkResult.expectedItem;
         if (ref != null) {
            ref.setServerGuid(serverGuid);
         }
      }
   }

   /**
    * Tags every reference in the spec's item list; a null list is treated as empty through
    * firstNonNull.
    */
   private void handleRuleSpec(RuleSpec spec, String serverGuid) {
      ManagedObjectReference[] moRefArray = spec.getItemList();
      moRefArray = MoreObjects.firstNonNull(moRefArray, new ManagedObjectReference[0]);
      for (ManagedObjectReference moRef : moRefArray) {
         moRef.setServerGuid(serverGuid);
      }
   }

   /**
    * NoPermission is the only fault type examined here; any other fault goes straight to the base
    * class.
    */
   @Override
   public Exception handleSoapFault(Exception fault, InvocationContext context) {
      Optional<String> serverGuid = getServerGuid(context);
      if (!serverGuid.isPresent()) {
         // nothing to do without knowing from which server the object is coming
         return super.handleSoapFault(fault, context);
      }

      if (fault instanceof NoPermission) {
         ManagedObjectReference moRef = ((NoPermission) fault).getObject();

         if (moRef != null) {
            moRef.setServerGuid(serverGuid.get());
         }
      }

      return super.handleSoapFault(fault, context);
   }

   /**
    * A null context throws NullPointerException from checkNotNull. A stored object that is not a
    * String is turned into text by toString, and a missing entry gives an absent Optional.
    */
   private Optional<String> getServerGuid(InvocationContext context) {
      Preconditions.checkNotNull(context);
      Object serverGuidObject = context.getInvocationContextObject(_serverGuidKey);
      String serverGuid = serverGuidObject != null ? serverGuidObject.toString() : null;
      return Optional.fromNullable(serverGuid);
   }
}
