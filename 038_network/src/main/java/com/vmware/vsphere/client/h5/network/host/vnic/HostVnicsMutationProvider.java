/*
 * Validates requests to remove or edit a host virtual NIC. Both validate overloads query the
 * host's iSCSI dependencies, filtered to the named adapter, and containsIscsiFault scans the
 * returned faults for IscsiFaultVnicInUse. The remove path also reads the host's network config,
 * so it can reject removing the last management adapter. Remove yields a
 * VnicRemoveValidationResult of error, warn or pass. Edit leaves the result unset unless a
 * localized iSCSI warning string applies.
 */
package com.vmware.vsphere.client.h5.network.host.vnic;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vim.binding.vim.fault.IscsiFaultVnicInUse;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vsphere.client.h5.network.host.vnic.model.VnicRemoveValidationResult;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;
import com.vmware.vsphere.client.modules.api.network.VirtualNicEditSpec;
import com.vmware.vsphere.client.modules.api.network.VirtualNicRemoveSpec;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validation for removing and editing host vnics.
 */
public class HostVnicsMutationProvider implements MutationProvider {
   private static final String HOST_CONFIG_NETWORK_PROPERTY = "config.network";
   private static final String HOST_ISCSI_DEPENDENCIES_PROPERTY = "iscsiDependencies";
   private static final Log _logger = LogFactory.getLog(HostVnicsMutationProvider.class);

   private final QueryService _queryService;

   public HostVnicsMutationProvider(QueryService queryService) {
      _queryService = queryService;
   }

   /**
    * Reports an error when the host's network config can't be read or when the adapter is the last
    * management one; an iSCSI port binding only produces a warning.
    */
   public ValidationResult validate(ManagedObjectReference objRef,VirtualNicRemoveSpec spec)
         throws Exception {
      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = objRef;

      // The where clause limits the query to this host by model key and narrows iscsiDependencies
      // to entries whose parameter is the adapter name, so the faults read below concern only this
      // adapter.
      ResultSet result = _queryService.select(
            new String[] { HOST_CONFIG_NETWORK_PROPERTY, HOST_ISCSI_DEPENDENCIES_PROPERTY })
            .from(new String[] { objRef.getType() })
            .where(LogicalOperator.AND,
                  new PropertyPredicate("iscsiDependencies/@param",
                        PropertyPredicate.ComparisonOperator.EQUAL,
                        spec.virtualNicName),
                  new PropertyPredicate("@modelKey",
                        PropertyPredicate.ComparisonOperator.EQUAL, objRef))
            .fetch();

      // Only the first result item is read, since the model key predicate selects this single
      // host.
      NetworkInfo networkInfo =
            (NetworkInfo) ((ResourceItem) result.getItems().get(0)).get(HOST_CONFIG_NETWORK_PROPERTY);

      // Without network config the last-management check can't run, so a generic error is returned
      // and the iSCSI check is skipped.
      if (networkInfo == null) {
         validationResult.result = VnicRemoveValidationResult.error(
               NetworkStringUtil.getString("removeVirtualNic.genericError"));
         _logger.warn(
               "Unable to retrieve the network config info of the host: " + objRef);
         return validationResult;
      }
      MethodFault[] iscsiFaults = (MethodFault[]) ((ResourceItem) result.getItems().get(0))
            .get(HOST_ISCSI_DEPENDENCIES_PROPERTY);

      // The management check runs before the iSCSI check, so an adapter that fails both reports
      // only the error.
      if (NetworkUtil.isLastManagementVmnic(networkInfo, spec.virtualNicName)) {
         validationResult.result = VnicRemoveValidationResult.error(
               "removeVirtualNic.managementVmkernelError");

      } else if (containsIscsiFault(iscsiFaults)) {
         validationResult.result = VnicRemoveValidationResult.warn(NetworkStringUtil.getString(
               "removeVirtualNic.iscsiPortBindingError",
                  spec.virtualNicName));
      } else {
         validationResult.result = VnicRemoveValidationResult.pass();
      }

      return validationResult;
   }

   /**
    * Unlike remove, the result here is a plain localized string, set only when an iSCSI binding
    * exists; otherwise it stays unset.
    */
   public ValidationResult validate(ManagedObjectReference objRef, VirtualNicEditSpec spec)
         throws Exception {
      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = objRef;

      // The same filtered iSCSI query as the remove path, without the network config property.
      ResultSet result = _queryService.select(new String[] { HOST_ISCSI_DEPENDENCIES_PROPERTY })
            .from(new String[] { objRef.getType() })
            .where(LogicalOperator.AND,
                  new PropertyPredicate("iscsiDependencies/@param",
                        PropertyPredicate.ComparisonOperator.EQUAL,
                        spec.virtualNicName),
                  new PropertyPredicate("@modelKey",
                        PropertyPredicate.ComparisonOperator.EQUAL, objRef))
            .fetch();

      MethodFault[] iscsiFaults = (MethodFault[]) ((ResourceItem) result.getItems().get(0))
            .get(HOST_ISCSI_DEPENDENCIES_PROPERTY);

      if (containsIscsiFault(iscsiFaults)) {
         validationResult.result = NetworkStringUtil.getString("editVnic.iscsiPortBindingWarning",
               spec.virtualNicName);
      }

      return validationResult;
   }

   /**
    * Returns true at the first IscsiFaultVnicInUse; a null or empty array, or one holding only
    * other fault types, gives false.
    */
   private boolean containsIscsiFault(MethodFault[] faults) {
      if (!ArrayUtils.isEmpty(faults)) {
         for (MethodFault fault : faults) {
            if (fault instanceof IscsiFaultVnicInUse) {
               return true;
            }
         }
      }
      return false;
   }
}
