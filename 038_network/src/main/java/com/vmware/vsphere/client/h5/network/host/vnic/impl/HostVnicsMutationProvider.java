/*
 * Validates removing or editing a host virtual adapter before the change is applied. Both validate
 * overloads query the host through QueryService, narrowed by @modelKey to the one host and
 * parameterised with the adapter name so iscsiDependencies reports faults for that adapter. They
 * read the first result item and check the faults with containsIscsiFault. Removal also reads
 * config.network and rejects removing the last management adapter, while editing only attaches a
 * warning string; each result names the host as its entity.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.impl;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vim.binding.vim.fault.IscsiFaultVnicInUse;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vsphere.client.h5.network.host.vnic.model.VnicRemoveValidationResult;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;
import com.vmware.vsphere.client.modules.api.network.VirtualNicEditSpec;
import com.vmware.vsphere.client.modules.api.network.VirtualNicRemoveSpec;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostVnicsMutationProvider implements MutationProvider {
   /**
    * These names serve both as the selected properties and as the keys passed to ResourceItem.get,
    * so the two uses must stay identical.
    */
   private static final String HOST_CONFIG_NETWORK_PROPERTY = "config.network";
   private static final String HOST_ISCSI_DEPENDENCIES_PROPERTY = "iscsiDependencies";

   private final static Log _logger = LogFactory.getLog(HostVnicsMutationProvider.class);

   private final QueryService _queryService;

   public HostVnicsMutationProvider(QueryService queryService) {
      _queryService = queryService;
   }

   public ValidationResult validate(ManagedObjectReference objRef, VirtualNicRemoveSpec spec)
         throws Exception {
      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = objRef;

      // The iscsiDependencies/@param predicate supplies the adapter name as the property's
      // parameter, and the @modelKey predicate limits the result to the host being validated.
      ResultSet result = _queryService
            .select(HOST_CONFIG_NETWORK_PROPERTY, HOST_ISCSI_DEPENDENCIES_PROPERTY)
            .from(objRef.getType())
            .where(LogicalOperator.AND,
                  new PropertyPredicate("iscsiDependencies/@param",
                        PropertyPredicate.ComparisonOperator.EQUAL, spec.virtualNicName),
                  new PropertyPredicate("@modelKey",
                        PropertyPredicate.ComparisonOperator.EQUAL, objRef))
            .fetch();

      // Reads the first item, the single row expected for the one host matched by @modelKey.
      NetworkInfo networkInfo = (NetworkInfo) ((ResourceItem) result.getItems().get(0))
            .get(HOST_CONFIG_NETWORK_PROPERTY);
      // Without the network config the management check cannot run, so a generic error is returned
      // at once and iSCSI dependencies are not examined.
      if (networkInfo == null) {
         validationResult.result = VnicRemoveValidationResult
               .error(NetworkStringUtil.getString("removeVirtualNic.genericError"));
         _logger.warn("Unable to retrieve the network config info of the host: " + objRef);
         return validationResult;
      }

      MethodFault[] iscsiFaults = (MethodFault[]) ((ResourceItem) result.getItems().get(0))
            .get(HOST_ISCSI_DEPENDENCIES_PROPERTY);

      // The management check runs first, so an adapter that is both the last management adapter
      // and bound to iSCSI gets only the blocking error, not the warning.
      if (NetworkUtil.isLastManagementVmnic(networkInfo, spec.virtualNicName)) {
         validationResult.result = VnicRemoveValidationResult
               .error(NetworkStringUtil.getString("removeVirtualNic.managementVmkernelError"));
      } else if (containsIscsiFault(iscsiFaults)) {
         // An iSCSI binding yields a warning rather than an error, so removal can still proceed.
         validationResult.result = VnicRemoveValidationResult.warn(NetworkStringUtil.getString(
               "removeVirtualNic.iscsiPortBindingError", spec.virtualNicName));
      } else {
         validationResult.result = VnicRemoveValidationResult.pass();
      }

      return validationResult;
   }

   /**
    * Edit validation queries only the iSCSI dependencies. When no IscsiFaultVnicInUse is found,
    * result is left unassigned.
    */
   public ValidationResult validate(ManagedObjectReference objRef, VirtualNicEditSpec spec)
         throws Exception {
      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = objRef;

      ResultSet result = _queryService
            .select(HOST_ISCSI_DEPENDENCIES_PROPERTY)
            .from(objRef.getType())
            .where(LogicalOperator.AND,
                  new PropertyPredicate("iscsiDependencies/@param",
                        PropertyPredicate.ComparisonOperator.EQUAL, spec.virtualNicName),
                  new PropertyPredicate("@modelKey",
                        PropertyPredicate.ComparisonOperator.EQUAL, objRef))
            .fetch();

      MethodFault[] iscsiFaults = (MethodFault[]) ((ResourceItem) result.getItems().get(0))
            .get(HOST_ISCSI_DEPENDENCIES_PROPERTY);
      if (containsIscsiFault(iscsiFaults)) {
         // Unlike the removal path, result here is a plain localized message, not a
         // VnicRemoveValidationResult.
         validationResult.result = NetworkStringUtil.getString(
               "editVnic.iscsiPortBindingWarning", spec.virtualNicName);
      }

      return validationResult;
   }

   /**
    * Returns true at the first IscsiFaultVnicInUse and false for a null or empty array or when
    * only other fault types occur.
    */
   private boolean containsIscsiFault(MethodFault[] faults) {
      if (!ArrayUtils.isEmpty(faults)) {
         for (MethodFault fault : faults) {
            if ((Object) fault instanceof IscsiFaultVnicInUse) {
               return true;
            }
         }
      }
      return false;
   }

}
