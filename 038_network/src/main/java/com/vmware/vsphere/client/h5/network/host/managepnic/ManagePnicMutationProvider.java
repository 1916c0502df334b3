/*
 * Edits the physical NICs of a standard virtual switch on a host and validates that edit. apply
 * resolves the host's network system, finds the switch by name, and rebuilds its spec through
 * ManagePnicParser.buildVSwitchSpec. It then calls updateVirtualSwitch and reports failures in the
 * returned OperationResult. validate reads the host's network config and name in one query and
 * returns one of two warning texts, or an invalid-entity fault when input or properties are
 * missing. Both methods share only the injected QueryExecutor.
 */
package com.vmware.vsphere.client.h5.network.host.managepnic;

import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.network.host.managepnic.model.ManagePnicValidateSpec;
import com.vmware.vsphere.client.h5.network.host.managepnic.model.VssPnicReconfigureSpec;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles validation and application of physical nics for standard virtual
 * switches.
 */
public class ManagePnicMutationProvider implements MutationProvider{

   /**
    * Host property names: the network system reference, the network configuration read by
    * validate, and the host display name used in the warning text.
    */
   private static final String NETWORK_SYSTEM = "networkSystem";
   private static final String CONFIG_NETWORK = "config.network";
   private static final String HOST_NAME = "name";
   private static final Log _logger = LogFactory.getLog(ManagePnicMutationProvider.class);
   private final QueryExecutor _queryExecutor;

   public ManagePnicMutationProvider(QueryExecutor queryExecutor) {
      _queryExecutor = queryExecutor;
   }

   /**
    * Apply the reconfiguration changes.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
         VssPnicReconfigureSpec vssPnicReconfigureSpec) throws Exception {
      // The entity is set before any check, so every returned result, including failures, names
      // the host.
      OperationResult opResult = new OperationResult();
      opResult.entity = hostRef;

      // check for null
      if (vssPnicReconfigureSpec == null) {
         _logger.error("VssPnicReconfigureSpec cannot be null");
         opResult.error = MixedUtil.getInvalidEntityFault();
         return opResult;
      }

      // get the vswitch object
      ManagedObjectReference networkSystemRef = (ManagedObjectReference) _queryExecutor
            .getProperty(hostRef, NETWORK_SYSTEM);
      // Exceptions from resolving the network system or reading its network info are not caught
      // here and propagate to the caller.
      NetworkSystem networkSystem = (NetworkSystem) ManagedObjectUtil
            .getManagedObject(networkSystemRef);
      // The switch is matched by the name from the spec among the host's current standard
      // switches.
      VirtualSwitch vSwitch = NetworkUtil.getVswitchByName(
            vssPnicReconfigureSpec.vSwitchName, networkSystem.getNetworkInfo().vswitch);

      if (vSwitch == null) {
         _logger.error(String.format("Virtual switch with name '%s' does not exist",
               vssPnicReconfigureSpec.vSwitchName));
         opResult.error = MixedUtil.getInvalidEntityFault();
         return opResult;
      }

      // The switch's own spec is modified and returned: active and standby lists replace the NIC
      // order, and the bridge gets all three lists combined. For example, active [vmnic0], standby
      // [vmnic1] and unused [vmnic2] give bridge devices [vmnic0, vmnic1, vmnic2]. Unused NICs
      // stay on the bridge but are not placed in the NIC order.
      VirtualSwitch.Specification vSwitchConfig = ManagePnicParser.buildVSwitchSpec(
            vSwitch,
            vssPnicReconfigureSpec.activeNic,
            vssPnicReconfigureSpec.standbyNic,
            vssPnicReconfigureSpec.unusedNic);

      // perform the configuration
      try {
         // Only the update call is guarded. Its exception is converted with getMethodFault and
         // stored in the result, not rethrown.
         networkSystem.updateVirtualSwitch(vssPnicReconfigureSpec.vSwitchName,
               vSwitchConfig);
      } catch (Exception ex) {
         _logger.error("Error when editing virtual standard switch: " + ex.getMessage());
         opResult.error = MixedUtil.getMethodFault(ex);
      }
      return opResult;
   }

   /**
    * Returns the warning to show in the validation banner as ValidationResult:
    * either that the VMkernel adapters of the switch lose their backing or that
    * there are no active NICs.
    */
   public ValidationResult validate(final ManagedObjectReference host, ManagePnicValidateSpec spec)
         throws Exception {
      ValidationResult validationResult = new ValidationResult();

      // A missing spec or switch name is reported as an invalid-entity fault inside the result
      // rather than thrown.
      if (spec == null || spec.vSwitchName == null) {
         validationResult.result = MixedUtil.getInvalidEntityFault();
         return validationResult;
      }

      // Both properties are fetched in one call, and getValue matches them by name, so the order
      // of the returned array does not matter.
      PropertyValue[] propertyValues = _queryExecutor.getProperties(host, new String[] {
            CONFIG_NETWORK, HOST_NAME });
      NetworkInfo networkInfo = getValue(propertyValues, CONFIG_NETWORK);
      String hostName = getValue(propertyValues, HOST_NAME);
      if (networkInfo == null || hostName == null) {
         validationResult.result = MixedUtil.getInvalidEntityFault();
         return validationResult;
      }

      // The check over the default-stack vnics decides the warning. When it holds, the text names
      // the switch and host and concerns VMkernel backing. Otherwise the text says there are no
      // active NICs.
      VirtualNic[] defaultNetStackVnics = NetworkUtil.getDefaultNetStackVnics(networkInfo);
      boolean allVnicsBelongToVss = NetworkUtil.areAllVnicsBelongingTo(
            spec.vSwitchName, networkInfo, defaultNetStackVnics);
      if (allVnicsBelongToVss) {
         validationResult.result = NetworkStringUtil.getString(
                                        "VssPhysicalNicEditor.warn.vmkernelBacking",
                                        spec.vSwitchName, hostName);
      } else {
         validationResult.result = NetworkStringUtil
               .getString("VssPhysicalNicEditor.warn.noActiveNics.text");
      }
      return validationResult;
   }

   /**
    * Returns the value of the first entry whose name equals the requested property, or null when
    * none matches. The unchecked cast means a value of the wrong type fails with
    * ClassCastException where the caller assigns it.
    */
   @SuppressWarnings("unchecked")
   private <T> T getValue(PropertyValue[] propertyValues, String property) {
      T value = null;
      for (PropertyValue pVal : propertyValues) {
         if (pVal.propertyName.equals(property)) {
            value = (T) pVal.value;
            break;
         }
      }
      return value;
   }

}
