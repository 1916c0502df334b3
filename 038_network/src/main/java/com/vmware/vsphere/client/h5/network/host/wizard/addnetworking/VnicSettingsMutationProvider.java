/*
 * Validates two add-networking wizard inputs against the host's current network configuration. One
 * validate checks that a proposed IPv4 address is not already held by another virtual NIC on the
 * host. The other checks that a network label is not already used by a port group. Both return a
 * ValidationResult whose result holds a localized message when a conflict is found and is
 * otherwise left unset. getIpAddressValidationError builds the IP conflict message from the port
 * group of the adapter that owns the address.
 */
package com.vmware.vsphere.client.h5.network.host.wizard.addnetworking;

import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vsphere.client.h5.network.host.wizard.addnetworking.model.HostVnicIpv4SettingsSpec;
import com.vmware.vsphere.client.h5.network.host.wizard.addnetworking.model.StandardNetworkLabelValidateSpec;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VnicSettingsMutationProvider implements MutationProvider {

   private final static Log _logger = LogFactory.getLog(VnicSettingsMutationProvider.class);
   
   private static final String HOST_PORTGROUPS_PROPERTY = "config.network.portgroup";

   private static final String HOST_VNICS_PROPERTY = "config.network.vnic";

   private final QueryExecutor _queryExecutor;

   public VnicSettingsMutationProvider(QueryExecutor queryExecutor) {
      this._queryExecutor = queryExecutor;
   }
   
   public ValidationResult validate(ManagedObjectReference objRef,
         HostVnicIpv4SettingsSpec spec) throws Exception {
      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = objRef;

      // An empty address skips the check and reports no conflict. The spec itself must not be
      // null, since its fields are read directly.
      if (StringUtils.isEmpty(spec.ipv4Address)) {
         return validationResult;
      }

      VirtualNic[] vnics = (VirtualNic[]) _queryExecutor.getProperty(objRef, HOST_VNICS_PROPERTY);
      if (ArrayUtils.isEmpty(vnics)) {
         return validationResult;
      }

      for (VirtualNic vnic : vnics) {
         // Adapters without a device or a spec are skipped. The adapter named in the spec is also
         // skipped, so keeping an adapter's own address is not a conflict.
         if (vnic == null || vnic.device == null 
               || vnic.spec == null || vnic.device.equals(spec.vnicName)) {
            continue;
         }

         // Only the first adapter with an exactly equal address is reported; the loop stops there.
         if (vnic.spec.ip != null && vnic.spec.ip.ipAddress != null 
               && vnic.spec.ip.ipAddress.equals(spec.ipv4Address)) {
            String error = getIpAddressValidationError(objRef, vnic);
            validationResult.result = error;
            break;
         }
      }

      return validationResult;
   }

   /**
    * Checks if a network label respects the following requirements:
    * - it is unique for the host
    */
   public ValidationResult validate(ManagedObjectReference hostRef,
         StandardNetworkLabelValidateSpec spec) throws Exception {
      // Failures while querying or comparing are caught and stored in the error field instead of
      // being thrown, unlike the IP validation.
      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = hostRef;

      try {
         PortGroup[] portGroups = (PortGroup[]) _queryExecutor.getProperty(hostRef, HOST_PORTGROUPS_PROPERTY);

         // The label is compared exactly and is case-sensitive. A null label or a null port group
         // array yields no message.
         if(portGroups != null && spec.label != null) {
            for (PortGroup portGroup : portGroups) {
               if (spec.label.equals(portGroup.spec.name)) {
                  validationResult.result = NetworkStringUtil.getString("hostVnic.networkLabel.duplicateLabelError");
                  break;
               }
            }
         }
      } catch (Exception ex) {
         validationResult.error = ex;
         _logger.error(ex.getMessage(), ex);
      }
      return validationResult;
   }

   private String getIpAddressValidationError(ManagedObjectReference objRef, VirtualNic vnic)
         throws Exception {
      if (objRef == null || vnic == null) {
         return null;
      }

      PortGroup[] portgroups = (PortGroup[]) _queryExecutor.getProperty(objRef, HOST_PORTGROUPS_PROPERTY);
      // If the host has no port groups, the adapter has no port group name, or it is on an opaque
      // network, the message names only the adapter's device.
      if (ArrayUtils.isEmpty(portgroups) || StringUtils.isEmpty(vnic.spec.portgroup)
            || vnic.spec.opaqueNetwork != null) {
         return NetworkStringUtil.getString("vnicData.alreadyUsedIpAddressDvsOrOpaque", vnic.device);
      }

      // The adapter's port group name is trimmed before matching, so " VM Network " matches a port
      // group named "VM Network". The message then names that port group and its switch.
      String portgroupName = StringUtils.trim(vnic.spec.portgroup);
      for (PortGroup portgroup : portgroups) {
         if (portgroup.spec != null && portgroupName.equals(portgroup.spec.name)) {
            return NetworkStringUtil.getString("vnicData.alreadyUsedIpAddressVswitch", portgroupName,
                  portgroup.spec.vswitchName);
         }
      }

      // Null is returned when no port group matches, which leaves the validation result without a
      // message.
      return null;
   }
}
