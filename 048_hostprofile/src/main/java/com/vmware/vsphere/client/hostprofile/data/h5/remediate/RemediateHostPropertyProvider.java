/*
 * Builds the data behind the host Remediate dialog through a fixed sequence of service calls.
 * getRemediatePreCheckedData first queries the host's associated host profile. It then reads that
 * profile's host customizations through the mutation service and runs a pre-remediation validation
 * with those customizations. Finally, PrecheckRemediateHelper turns the validation result into a
 * node tree and a RemediationSpec. Each step feeds the next, so the order cannot change.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.data.query.PropertyProviderBean;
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

public class RemediateHostPropertyProvider implements PropertyProviderBean {
   /**
    * Property name that getAssociatedProfile selects from the host.
    */
   private static final String ASSOCIATED_HOST_PROFILLE_PROPERTY = "associatedHostProfile";

   private QueryService _queryService;
   private MutationService _mutationService;
   private PrecheckRemediateHelper _helper;

   public RemediateHostPropertyProvider(QueryService queryService, MutationService mutationService) {
      this._queryService = queryService;
      this._mutationService = mutationService;
      // The helper is created here rather than passed in, so each provider instance has its own.
      this._helper = new PrecheckRemediateHelper();
   }

   /**
    * This method returns data required to visualize a tree view in Remediate dialog. It contains a precheck of the remediate host operation.
    * To do the precheck, we need to fetch host customizations data. We do this by calling _mutationService with a ReadHostCustomizationsSpec.
    *
    * @param hostRef - Host system MoRef
    * @return A RemediateData object, which contains the remediate node tree and a RemediationSpec for remediate validation call.
    */
   @type("HostSystem")
   public RemediateData getRemediatePreCheckedData(ManagedObjectReference hostRef) {
      // Get associated host profile
      ManagedObjectReference associatedProfile = getAssociatedProfile(hostRef);

      // Get host customizations
      ArrayList<HostCustomizationSetting> hostCustomizations = getHostCustomization(hostRef, associatedProfile);

      // Call validate and get 'RemediateHostConfigData' object, which contains the preCheck results
      RemediateHostConfigData preCheckValidationResults = getPreRemediationResult(hostRef, hostCustomizations);
      // Both the tree and the spec are built from the same validation result, and the spec also
      // takes the profile and customizations gathered earlier.
      List<RemediateNode> preCheckedNodeTree = _helper.createNodeTree(preCheckValidationResults);
      RemediationSpec remediationSpec = _helper.getRemediationSpec(associatedProfile, hostCustomizations, preCheckValidationResults, hostRef);

      RemediateData remediateData = new RemediateData();
      remediateData.setRemediateTree(preCheckedNodeTree);
      remediateData.setRemediationSpec(remediationSpec);

      return remediateData;
   }

   private ArrayList<HostCustomizationSetting> getHostCustomization(ManagedObjectReference hostRef,
         ManagedObjectReference associatedProfile) {
      ReadHostCustomizationsSpec readHostCustomizationSpec = new ReadHostCustomizationsSpec();
      // Set to false because the profile was read from the host's current associatedHostProfile
      // property.
      readHostCustomizationSpec.hostProfile = associatedProfile;
      readHostCustomizationSpec.isNewlyAssociatedProfile = false;

      // The spec is applied to a one-host array, so only the first operation result is read. Its
      // result is cast to a raw ArrayList and assumed to hold HostCustomizationSetting items.
      OperationResult[] hostProfileCustomizationsOperationResult =
            _mutationService.applyOnMultiEntity(new ManagedObjectReference[] { hostRef }, readHostCustomizationSpec);
      return (ArrayList) hostProfileCustomizationsOperationResult[0].result;
   }

   private RemediateHostConfigData getPreRemediationResult(ManagedObjectReference hostRef, Object hostCustomizations) {
      PreRemediationSpec preRemediationSpec = new PreRemediationSpec();
      // Wraps the customizations list as one array element to match the single entry in hosts, so
      // position 0 pairs the host with its customizations.
      preRemediationSpec.hostCustomizations = new Object[] { hostCustomizations };
      preRemediationSpec.hosts = new ManagedObjectReference[] { hostRef };

      ValidationResult preCheckValidationResults =
            _mutationService.validate(hostRef, preRemediationSpec);

      // Expects validate to return an array of RemediateHostConfigData, and uses only the entry
      // for the single host.
      return ((RemediateHostConfigData[]) preCheckValidationResults.result)[0];
   }

   private ManagedObjectReference getAssociatedProfile(ManagedObjectReference hostRef) {
      // Selects associatedHostProfile from objects of the host's own type, filtered by @modelKey
      // equal to hostRef, so the one matching host is expected as the first item.
      ResultSet associatedHostProfileResultSet =
            _queryService.select(new String[] { ASSOCIATED_HOST_PROFILLE_PROPERTY })
                         .from(new String[] { hostRef.getType() })
                         .where("@modelKey",
                                PropertyPredicate.ComparisonOperator.EQUAL,
                                hostRef)
                         .fetch();

      // Stays null when the result set is missing or empty, or when the first item has no property
      // values. That null then becomes the profile in the customization spec.
      ManagedObjectReference associatedHostProfileMor = null;
      if (associatedHostProfileResultSet != null && associatedHostProfileResultSet.getItems() != null
            && !associatedHostProfileResultSet.getItems().isEmpty()) {
         List<ResourceItem> associatedHostProfileResultSetItems = associatedHostProfileResultSet.getItems();

         ResourceItem associatedHostProfileResourceItem = associatedHostProfileResultSetItems.get(0);

         List<Object> associatedHostProfilePropertyValues = associatedHostProfileResourceItem.getPropertyValues();

         if (associatedHostProfilePropertyValues != null && associatedHostProfilePropertyValues.size() > 0) {
            // The first property value belongs to the single selected property.
            associatedHostProfileMor = (ManagedObjectReference) associatedHostProfilePropertyValues.get(0);
         }
      }
      return associatedHostProfileMor;
   }
}
