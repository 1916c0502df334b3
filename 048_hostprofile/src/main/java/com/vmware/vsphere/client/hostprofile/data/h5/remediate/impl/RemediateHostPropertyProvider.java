/*
 * Builds the data for the pre-remediation dialog of one host in four dependent steps. The host's
 * associated profile is looked up with a query. That profile and the host are sent through the
 * mutation service to read host customizations, and the customizations are then validated as a
 * pre-remediation spec. The validation result feeds the helper, which turns it into a node tree
 * and, together with the profile and customizations, a remediation spec; both are packed into one
 * RemediateData.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vsphere.client.hostprofile.data.PreRemediationSpec;
import com.vmware.vsphere.client.hostprofile.data.RemediateHostConfigData;
import com.vmware.vsphere.client.hostprofile.data.RemediationSpec;
import com.vmware.vsphere.client.hostprofile.data.h5.HostCustomizationSetting;
import com.vmware.vsphere.client.hostprofile.data.h5.ReadHostCustomizationsSpec;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.tree.RemediateNode;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.util.PrecheckRemediateHelper;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.util.RemediateData;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for fetching data for the pre Remediation dialog
 */

public class RemediateHostPropertyProvider implements PropertyProviderBean {

   /**
    * Property name selected in the query that finds the host's profile; its first value is read as
    * a managed object reference.
    */
   private static final String ASSOCIATED_HOST_PROFILLE_PROPERTY = 
      "associatedHostProfile";

   private QueryService _queryService;
   private MutationService _mutationService;
   private PrecheckRemediateHelper _helper;

   public RemediateHostPropertyProvider(final QueryService queryService,
      final MutationService mutationService)
   {
      this._queryService = queryService;
      this._mutationService = mutationService;
      // Each provider owns its own helper, created here rather than passed in.
      _helper = new PrecheckRemediateHelper();
   }

   /**
    * The steps must run in this order: the customizations need the profile, the precheck needs the
    * customizations, and both the tree and the spec need the precheck result.
    */
   @type("HostSystem")
   public RemediateData getRemediatePreCheckedData(
      final ManagedObjectReference hostRef)
   {
      // get associated profile
      ManagedObjectReference associatedProfile =
         getAssociatedProfile(hostRef);

      // read host customizations
      ArrayList<HostCustomizationSetting> hostCustomizations =
         getHostCustomization(hostRef, associatedProfile);

      // do pre-remediation check;
      RemediateHostConfigData preCheckValidationResults =
         getPreRemediationResult(hostRef, hostCustomizations);

      // create Node Tree
      List<RemediateNode> preCheckedNodeTree =
         _helper.createNodeTree(preCheckValidationResults);

      // create Remediate Specs
      RemediationSpec remediationSpec =
         this._helper.getRemediationSpec(associatedProfile,
            hostCustomizations, preCheckValidationResults, hostRef);

      // create the structure to return
      RemediateData remediateData = new RemediateData();
      remediateData.setRemediateTree(preCheckedNodeTree);
      remediateData.setRemediationSpec(remediationSpec);

      return remediateData;
   }

   /**
    * Read the customizations for the given host and host profile
    */
   private ArrayList<HostCustomizationSetting> getHostCustomization(
      final ManagedObjectReference hostRef,
      final ManagedObjectReference associatedProfile) {
      ReadHostCustomizationsSpec readHostCustomizationSpec =
         new ReadHostCustomizationsSpec();
      readHostCustomizationSpec.hostProfile = associatedProfile;
      readHostCustomizationSpec.isNewlyAssociatedProfile = false;
      // Only one host is passed, so the result array is read at index 0 below, and its result is
      // cast unchecked to a list of settings.
      OperationResult[] hostProfileCustomizationsOperationResult =
         this._mutationService
            .applyOnMultiEntity(
               new ManagedObjectReference[] { hostRef },
               readHostCustomizationSpec);
      return (ArrayList<HostCustomizationSetting>)(hostProfileCustomizationsOperationResult)[0].result;
   }

   /**
    * Do a pre-check to test for prerequisite errors before doing remediation
    * First create a pre-remediate spec and send to validation
    */
   private RemediateHostConfigData getPreRemediationResult(
      final ManagedObjectReference hostRef,
      final Object hostCustomizations) {
      PreRemediationSpec preRemediationSpec =
         new PreRemediationSpec();
      // The customizations go into an array parallel to hosts, so index 0 of each array belongs to
      // the same host.
      preRemediationSpec.hostCustomizations =
         new Object[] { hostCustomizations };
      preRemediationSpec.hosts = new ManagedObjectReference[] { hostRef };
      ValidationResult preCheckValidationResults =
         this._mutationService.validate(hostRef, preRemediationSpec);
      // The validation result is read as an array of per-host data and, with one host sent, its
      // first element is returned.
      return ((RemediateHostConfigData[]) preCheckValidationResults.result)[0];
   }

   /*
    * queried associated host profile
    */

   private ManagedObjectReference getAssociatedProfile(
      ManagedObjectReference hostRef) {
      // Selects associatedHostProfile from the host's own type where the model key equals hostRef,
      // which limits the rows to that host.
      ResultSet associatedHostProfileResultSet =
         this._queryService.select(ASSOCIATED_HOST_PROFILLE_PROPERTY)
            .from(hostRef.getType())
            .where(
               "@modelKey",
               PropertyPredicate.ComparisonOperator.EQUAL, hostRef)
            .fetch();
      // Stays null when the result set, its items or the first item's values are null or empty,
      // and that null is then passed on as the profile whose customizations are read.
      ManagedObjectReference associatedHostProfileMor = null;
      if (associatedHostProfileResultSet != null
         && associatedHostProfileResultSet.getItems() != null
         && !associatedHostProfileResultSet.getItems().isEmpty()) {
         List<ResourceItem> associatedHostProfileResultSetItems =
            associatedHostProfileResultSet.getItems();

         // Only the first item and its first property value are used; with one property selected,
         // that value is the profile reference.
         ResourceItem associatedHostProfileResourceItem =
            associatedHostProfileResultSetItems.get(0);
         List<Object> associatedHostProfilePropertyValues =
            associatedHostProfileResourceItem.getPropertyValues();
         if (associatedHostProfilePropertyValues != null
            && associatedHostProfilePropertyValues.size() > 0) {
            associatedHostProfileMor =
               (ManagedObjectReference) associatedHostProfilePropertyValues
                  .get(0);
         }
      }
      return associatedHostProfileMor;
   }

}
