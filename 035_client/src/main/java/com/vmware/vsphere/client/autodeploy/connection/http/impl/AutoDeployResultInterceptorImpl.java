package com.vmware.vsphere.client.autodeploy.connection.http.impl;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.vmware.vim.binding.rbd.HostOps;
import com.vmware.vim.binding.rbd.Rule;
import com.vmware.vim.binding.rbd.RuleData;
import com.vmware.vim.binding.rbd.RuleSet;
import com.vmware.vim.binding.rbd.ServiceContent;
import com.vmware.vim.binding.rbd.fault.NoPermission;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vise.vim.commons.vmomi.response.ResultInterceptorImpl;

/**
 * Implementation of {@link ResultInterceptorImpl} for DRE results.
 *
 ***/
public class AutoDeployResultInterceptorImpl extends ResultInterceptorImpl {

   /**
    * The key under which ServerGuidContextHandler stores the guid. Both must use the same key, or
    * no guid is found and results pass through unchanged.
    */
   private final String _serverGuidKey;

   /**
    * Constructor.
    *
    ** @param serverGuidKey
    **        The key in the {@link InvocationContext} containing the server
    *         guid of the call.
    */
   public AutoDeployResultInterceptorImpl(String serverGuidKey) {
      _serverGuidKey = Preconditions.checkNotNull(serverGuidKey);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Object handleReturnVal(Object returnVal, InvocationContext context) {
      // Returned references are stamped with the guid of the vCenter the call went to, so
      // references from different servers stay distinguishable.
      Optional<String> serverGuidValue = getServerGuid(context);

      // Without a guid in the context, the result goes to the base class untouched.
      if (!serverGuidValue.isPresent()) {
         return super.handleReturnVal(returnVal, context);
      }
      String serverGuid = serverGuidValue.get();
      // Handle ManagedObjectReferences and set server guid
      if (returnVal instanceof ManagedObjectReference) {
         // The guid is set in place, so the returned objects themselves are changed before they
         // reach the caller.
         ManagedObjectReference moRef = (ManagedObjectReference) returnVal;
         moRef.setServerGuid(serverGuid);
      }
      // Handle ManagedObjectReference array and set server guid
      if (returnVal instanceof ManagedObjectReference[]) {
         ManagedObjectReference[] moRefArray =
            (ManagedObjectReference[]) returnVal;
         for (ManagedObjectReference moRef : moRefArray) {
            moRef.setServerGuid(serverGuid);
         }
      }

      // Handle ManagedObjectReferences within the ServiceContent Data
      // Object
      if (returnVal instanceof ServiceContent) {
         ServiceContent content = (ServiceContent) returnVal;
         // Only these three references of the service content are stamped.
         content.ruleManager.setServerGuid(serverGuid);
         content.pxeManager.setServerGuid(serverGuid);
         content.configManager.setServerGuid(serverGuid);
      }

      // Handle ManagedObjectReferences within RuleSpec.
      if (returnVal instanceof Rule.RuleSpec) {
         Rule.RuleSpec spec = (Rule.RuleSpec) returnVal;
         handleRuleSpec(spec, serverGuid);
      }

      // Handle ManagedObjectReferences within a RuleData Data Object
      // array.
      if (returnVal instanceof RuleData[]) {
         RuleData[] ruleDataArray = (RuleData[]) returnVal;

         ruleDataArray =
            MoreObjects.firstNonNull(ruleDataArray, new RuleData[] {});

         for (RuleData ruleData : ruleDataArray) {
            // Both the rule reference and the item references inside its spec get the guid.
            ManagedObjectReference ruleRef = (ManagedObjectReference) ruleData.rule;
            ruleRef.setServerGuid(serverGuid);

            handleRuleSpec(ruleData.getSpecObject(), serverGuid);
         }
      }

      // Handle ManagedObjectReferences within RuleSetSpec Data Object
      // array
      if (returnVal instanceof RuleSet.RuleSetSpec) {
         RuleSet.RuleSetSpec spec = (RuleSet.RuleSetSpec) returnVal;
         ManagedObjectReference[] moRefArray =
            (ManagedObjectReference[]) spec.getRuleList();

         moRefArray =
            MoreObjects.firstNonNull(moRefArray, new ManagedObjectReference[] {});

         for (ManagedObjectReference moRef : moRefArray) {
            moRef.setServerGuid(serverGuid);
         }
      }

      // Handle ManagedObjectReferences within CheckResult Data Object
      // array
      if (returnVal instanceof RuleSet.CheckResult[]) {
         RuleSet.CheckResult[] checkResults = (RuleSet.CheckResult[]) returnVal;

         checkResults =
            MoreObjects.firstNonNull(checkResults, new RuleSet.CheckResult[] {});

         handleCheckResults(checkResults, serverGuid);
      }

      // Handle ManagedObjectReferences within HostAssociation Data
      // Object array
      if (returnVal instanceof HostOps.HostAssociation[]) {
         HostOps.HostAssociation[] associations = (HostOps.HostAssociation[]) returnVal;

         associations =
            MoreObjects.firstNonNull(associations, new HostOps.HostAssociation[] {});

         for (HostOps.HostAssociation association : associations) {
            if (association.hostMoref != null) {
               association.hostMoref.setServerGuid(serverGuid);
            }

            if (association.associations != null) {
               for (ManagedObjectReference moRef : association.associations) {
                  moRef.setServerGuid(serverGuid);
               }
            }
         }
      }

      // Handle ManagedObjectReferences within BulkCheckResult Data
      // Object array
      if (returnVal instanceof RuleSet.BulkCheckResult[]) {
         RuleSet.BulkCheckResult[] bulkCheckResults = (RuleSet.BulkCheckResult[]) returnVal;

         for (RuleSet.BulkCheckResult bulkCheckResult : bulkCheckResults) {
            if (bulkCheckResult.host != null) {
               bulkCheckResult.host.setServerGuid(serverGuid);
            }

            if (bulkCheckResult.checkResult != null) {
               // Nested check results use the same helper as a top-level CheckResult array.
               handleCheckResults(bulkCheckResult.checkResult, serverGuid);
            }
         }
      }

      // The base class handling always runs afterwards, on top of the stamping.
      return super.handleReturnVal(returnVal, context);
   }

   /**
    * Helper method which handles the ManagedObjectReferences within
    * {@link RuleSet.CheckResult} Data Object.
    *
    ** @param checkResults
    **            the check results
    *
    ** @param serverGuid
    **            the server guid to set to the ManagedObjectReferences
    */
   private void handleCheckResults(RuleSet.CheckResult[] checkResults,
      String serverGuid) {
      // Either item of a check result may be null; only the references that are present are
      // stamped.
      for (RuleSet.CheckResult checkResult : checkResults) {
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
    * Helper method which handles the ManagedObjectReferences within a
    * {@link Rule.RuleSpec} Data Object.
    *
    ** @param spec
    **            the rule spec
    *
    ** @param serverGuid
    **            the server guid to set to the ManagedObjectReferences
    */
   private void handleRuleSpec(Rule.RuleSpec spec, String serverGuid) {
      ManagedObjectReference[] moRefArray =
         (ManagedObjectReference[]) spec.getItemList();

      // A spec without items is treated as empty, so there is nothing to stamp.
      moRefArray = MoreObjects.firstNonNull(moRefArray, new ManagedObjectReference[] {});

      for (ManagedObjectReference moRef : moRefArray) {
         moRef.setServerGuid(serverGuid);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Exception handleSoapFault(Exception fault, InvocationContext context) {
      // Faults can carry references too. Only the object of NoPermission is stamped; other faults
      // pass through unchanged.
      Optional<String> serverGuid = getServerGuid(context);

      if (!serverGuid.isPresent()) {
         return super.handleSoapFault(fault, context);
      }

      // Handle ManagedObjectReferences within NoPermission Data Object
      if (fault instanceof NoPermission) {
         ManagedObjectReference moRef = ((NoPermission) fault).getObject();
         if (moRef != null) {
            moRef.setServerGuid(serverGuid.get());
         }
      }

      return super.handleSoapFault(fault, context);
   }

   /**
    * Obtains the server guid of the call.
    * 
    ** @param context
    **        The context of the call which has the server guid
    **
    ** @return If set, the server guid
    */
   private Optional<String> getServerGuid(InvocationContext context) {
      // A null context fails with NullPointerException rather than being treated as having no
      // guid.
      Preconditions.checkNotNull(context);

      Object serverGuidObject =
         context.getInvocationContextObject(_serverGuidKey);
      // Any stored object is converted with toString. A missing entry gives an empty Optional.
      String serverGuid = null != serverGuidObject ? serverGuidObject.toString() : null;
      return Optional.fromNullable(serverGuid);
   }

}
