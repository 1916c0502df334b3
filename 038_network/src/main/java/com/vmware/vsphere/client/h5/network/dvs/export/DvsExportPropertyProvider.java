/*
 * Serves two switch-level properties to the data service by running queries through the injected
 * query service. One reports whether a switch has NSX-backed portgroups by filtering portgroups on
 * the dvs relation and on config.backingType. The other copies the caller's spec into an export
 * spec and works out which switch to query. For a portgroup target it narrows the export to that
 * portgroup and looks up the parent switch. For a switch target it can cover all of the switch's
 * portgroups. The spec then goes in as the parameter of the exportConfiguration property, and the
 * first returned value is handed back as bytes.
 */
package com.vmware.vsphere.client.h5.network.dvs.export;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vsphere.client.commonservice.util.QueryServiceUtil;
import com.vmware.vsphere.client.dvs.api.spec.DvsExportSpec;
import com.vmware.vsphere.client.h5.network.dvs.export.model.ExportDvsSpec;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property provider, responsible for returning the export dvs configuration
 */
public class DvsExportPropertyProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory.getLog(DvsExportPropertyProvider.class);

   private static final String EXPORT_CONFIGURATION = "exportConfiguration";
   private static final String PARENT_DVS_PROPERTY = "config.distributedVirtualSwitch";
   private static final String BACKING_TYPE_PROPERTY = "config.backingType";
   private static final String DVS_RELATION = "dvs";

   private final QueryService _queryService;

   public DvsExportPropertyProvider(QueryService queryService) {
      _queryService = queryService;
   }

   /**
    * Returns whether the given dvs has portgroups with NSX backing.
    */
   @ModelMetadata(type = "VmwareDistributedVirtualSwitch",
                  propertyNamespace = DVS_RELATION,
                  property = "hasNsxPortgroups")
   public boolean getHasNsxPortgroups(ManagedObjectReference targetObjectRef) {
      // Selects only the model key of each matching portgroup, and both predicates must hold. A
      // switch with two NSX-backed portgroups and one other yields two items. A switch with none
      // yields an empty item list and false.
      ResultSet resultSet =
            _queryService
                  .select("@modelKey")
                  .from(DistributedVirtualPortgroup.class.getSimpleName())
                  .where(
                        LogicalOperator.AND,
                        new PropertyPredicate(DVS_RELATION, PropertyPredicate.ComparisonOperator.EQUAL,
                              targetObjectRef),
                        new PropertyPredicate(BACKING_TYPE_PROPERTY,
                              PropertyPredicate.ComparisonOperator.EQUAL,
                              DistributedVirtualPortgroup.BackingType.nsx.toString())).fetch();

      // Only the first item is checked, and the result is true when that item carries its selected
      // key value.
      if (!resultSet.getItems().isEmpty()) {
         return !resultSet.getItems().get(0).getPropertyValues().isEmpty();
      }

      return false;
   }

   /**
    * This method returns the generated export configuration bytes. It supports both
    * dvs and portgroups as targetObjectRef.
    */
   @ModelMetadata(type = { "VmwareDistributedVirtualSwitch", "DistributedVirtualPortgroup" },
                  propertyNamespace = "dvs",
                  property = "exportDvsConfiguration")
   public byte[] getExportDvsConfiguration(ManagedObjectReference targetObjectRef,
                                           ExportDvsSpec exportDvsSpec) {
      // Validate.notNull throws NullPointerException with this message when the spec is null,
      // before the description is read.
      Validate.notNull(exportDvsSpec, "The validated object is null");

      // Line breaks in the description are stored as \r instead of \n.
      exportDvsSpec.description = exportDvsSpec.description.replace("\n", "\r");

      // The replacement above changes the caller's spec in place, so a description "a\nb" becomes
      // "a\rb" both here and in the passed object.
      DvsExportSpec dvsExportSpec = new DvsExportSpec();
      dvsExportSpec.description = exportDvsSpec.description;

      // Set in one of the branches below: the parent switch for a portgroup target, otherwise the
      // target itself.
      ManagedObjectReference targetRef;

      // export object is a portgroup contruct only filter for it, find its parent
      if (DistributedVirtualPortgroup.class.getSimpleName().equals(targetObjectRef.getType())) {
         // specify the current portgroup as filter
         dvsExportSpec.portgroupConstraint = QueryUtil
               .createObjectIdentityConstraint(targetObjectRef);

         // find the dvs reference in order to do the query
         ManagedObjectReference parentDvsMor = (ManagedObjectReference) QueryServiceUtil
               .queryProperty(_queryService, targetObjectRef, PARENT_DVS_PROPERTY);
         targetRef = parentDvsMor;
      } else {
         // target is the dvs look for included portgroups
         if (exportDvsSpec.includePortGroups) {
            // Selects portgroups reached through the portgroup relation from this switch's
            // identity. When includePortGroups is false, the export spec carries no portgroup
            // constraint.
            dvsExportSpec.portgroupConstraint = QueryUtil.createRelationalConstraint(
                  "portgroup",
                  QueryUtil.createObjectIdentityConstraint(targetObjectRef),
                  true,
                  DistributedVirtualPortgroup.class.getSimpleName());
         }
         targetRef = targetObjectRef;
      }

      // The spec travels as the parameter of exportConfiguration, and the model key predicate
      // limits the query to the one resolved reference. targetRef.getType() picks the model type
      // to select from.
      ResultSet result =
            _queryService
                  .select(EXPORT_CONFIGURATION)
                  .from(targetRef.getType())
                  .where(
                        LogicalOperator.AND,
                        new PropertyPredicate(EXPORT_CONFIGURATION + "/@param",
                              PropertyPredicate.ComparisonOperator.EQUAL, dvsExportSpec),
                        new PropertyPredicate("@modelKey",
                              PropertyPredicate.ComparisonOperator.EQUAL, targetRef)).fetch();

      // When no object matches, the method returns null rather than an empty array.
      if (result.getItems().isEmpty()) {
         return null;
      }

      ResourceItem resultItem = result.getItems().get(0);
      if (resultItem != null && resultItem.getPropertyValues() != null
            && !resultItem.getPropertyValues().isEmpty()) {
         // The first property value is the selected exportConfiguration and is cast directly to a
         // byte array.
         return (byte[]) resultItem.getPropertyValues().get(0);
      }

      return null;
   }
}
