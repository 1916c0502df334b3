/*
 * Applies edits to and removals of standard port groups on a host. The edit path turns dialog data
 * into a PortGroupEditSpec and hands it to the mutation service. When building the spec, each
 * security, shaping and teaming value is copied only when its overridden flag is set. The removal
 * path reads the host's network system reference and network configuration. It removes any virtual
 * adapter bound to the port group and then the port group itself, reporting failures in the
 * returned OperationResult instead of throwing. Validation of a removal sets a message when
 * NetworkUtil.isLastManagementVmnic reports the port group's virtual adapter.
 */
package com.vmware.vsphere.client.h5.network.host.portgroup;

import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.NetworkPolicy;
import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.network.host.portgroup.model.EditPortgroupDialogData;
import com.vmware.vsphere.client.h5.network.host.portgroup.model.PortGroupRemoveSpec;
import com.vmware.vsphere.client.h5.network.model.NetworkPolicyData;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;
import com.vmware.vsphere.client.modules.api.network.PortGroupEditSpec;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @see {@link MutationProvider}
 */
public class HostPortGroupMutationProvider implements MutationProvider {
   
   private static final Log _logger = LogFactory.getLog(HostPortGroupMutationProvider.class);
   /**
    * Host property paths read during removal; the removal loop also uses them to tell the returned
    * values apart.
    */
   private final static String NETWORK_SYSTEM = "networkSystem";
   private final static String NETWORK_INFO = "config.network";
   
   private final QueryExecutor _queryExecutor;
   private final MutationService _mutationService;
   
   public HostPortGroupMutationProvider(QueryExecutor queryExecutor,
         MutationService mutationService) {
      _queryExecutor = queryExecutor;
      _mutationService = mutationService;
   }
   
   /**
    * Creates the {@link PortGroupEditSpec} based on the data given from the
    * {@link EditPortgroupDialogData} data object and call Edit PortGroup
    * module API.
    * 
    * @param spec
    * @return
    */
   public OperationResult apply(final ManagedObjectReference host,
         final EditPortgroupDialogData spec) {
      
      PortGroupEditSpec portGroupEditSpec = new PortGroupEditSpec();
      // The old name identifies the existing port group, while spec.name carries the name from the
      // dialog, so a rename travels in the same spec.
      portGroupEditSpec.portGroupName = spec.properties.oldPortgroupName;
      portGroupEditSpec.spec = new PortGroup.Specification();
      portGroupEditSpec.spec.policy = new NetworkPolicy();
      // Each policy helper calls Validate.notNull, so a missing dialog section throws
      // IllegalArgumentException before the mutation service is reached.
      portGroupEditSpec.spec.policy.security = createSecurityPolicy(spec);
      portGroupEditSpec.spec.policy.shapingPolicy = createShapingPolicy(spec);
      portGroupEditSpec.spec.policy.nicTeaming =
            createNicTeamingPolicy(spec.teamingAndFailover);
      portGroupEditSpec.spec.name = spec.properties.portgroupName;
      portGroupEditSpec.spec.vswitchName = spec.properties.vswitchName;
      portGroupEditSpec.spec.vlanId = spec.properties.portgroupVlanId;
      
      return _mutationService.apply(host, portGroupEditSpec);
   }
   
   public OperationResult apply(final ManagedObjectReference mor,
         final PortGroupRemoveSpec spec) {
      OperationResult opResult = new OperationResult();
      // The host is recorded as the entity first, so the result points at it on both success and
      // failure.
      opResult.entity = mor;
      
      // A null spec ends the call with an invalid-entity fault, before any host query.
      if (spec == null) {
         _logger.error("PortGroupRemoveSpec cannot be null");
         opResult.error = MixedUtil.getInvalidEntityFault();
         return opResult;
      }
      
      try {
         ManagedObjectReference networkSystemRef = null;
         NetworkInfo networkInfo = null;
         
         // Fetch network configuration and Network System for the current Host
         PropertyValue[] propertiesResults = _queryExecutor.getProperties(mor,
               new String[] { NETWORK_SYSTEM, NETWORK_INFO});
         
         // Results are matched by property name, not by position, so their order does not matter.
         for (PropertyValue pVal : propertiesResults) {
            if (pVal.propertyName.equals(NETWORK_SYSTEM)) {
               networkSystemRef = (ManagedObjectReference) pVal.value;
            } else if (pVal.propertyName.equals(NETWORK_INFO)) {
               networkInfo = (NetworkInfo) pVal.value;
            }
         }
         
         NetworkSystem networkSystem = ((NetworkSystem) ManagedObjectUtil
               .getManagedObject(networkSystemRef));
         
         // Without network configuration nothing is removed, and the result is returned with no
         // error.
         if (networkInfo != null) {
            VirtualNic virtualNic = NetworkUtil.getVirtualNicByPortGroupName(spec.portgroupName,
                  networkInfo.vnic);
            // The bound virtual adapter is removed before its port group, so the port group is no
            // longer used by that adapter when removePortGroup runs.
            if (virtualNic != null) {
               networkSystem.removeVirtualNic(virtualNic.device);
            }
                                    
            // An empty or null name skips the port group removal, although the adapter lookup
            // above has already run with it.
            if (StringUtils.isNotEmpty(spec.portgroupName)) {
               networkSystem.removePortGroup(spec.portgroupName);
            }
         } 
      } catch (Exception ex) {
         // Only the exception message is logged; the exception itself is converted into a method
         // fault on the result.
         _logger.error("Error when removing port group: " + ex.getMessage());
         opResult.error = MixedUtil.getMethodFault(ex);
      }
      
      return opResult;
   }
   
   public ValidationResult validate(ManagedObjectReference objRef,
         PortGroupRemoveSpec spec) throws Exception {
      ValidationResult validationResult = new ValidationResult();
      
      // A null spec or name skips the check and returns an empty result, which lets the removal
      // proceed.
      if (spec != null && spec.portgroupName != null) {
         NetworkInfo networkInfo = (NetworkInfo) _queryExecutor.getProperty(objRef, NETWORK_INFO);
         if (networkInfo != null) {
            VirtualNic vnic =
                  NetworkUtil.getVirtualNicByPortGroupName(spec.portgroupName,
                        networkInfo.getVnic());
            if (vnic != null && NetworkUtil.isLastManagementVmnic(networkInfo, vnic.device)) {
               // Setting the localized message is what marks the removal as blocked.
               validationResult.result =
                     NetworkStringUtil.getString("removePortgroup.managementVmkernelError");
            }
         }
      }
      return validationResult;
   }
   
   /**
    * Creates {@link NetworkPolicy.SecurityPolicy} from the given {@link EditPortgroupDialogData} data.
    * 
    * @param spec
    * @return
    */
   private NetworkPolicy.SecurityPolicy createSecurityPolicy(EditPortgroupDialogData spec) {
      
      Validate.notNull(spec.securityPolicies);
      
      NetworkPolicy.SecurityPolicy securityPolicy = new NetworkPolicy.SecurityPolicy();
      
      // Set values only if they are overridden. Otherwise the default value is used
      if (spec.securityPolicies.isPromiscuousModeOverriden) {
         // Flags that are not overridden leave their fields null in the new policy object.
         securityPolicy.allowPromiscuous = spec.securityPolicies.allowPromiscuousMode;
      }
      
      if (spec.securityPolicies.isMacChangesOverriden) {
         securityPolicy.macChanges = spec.securityPolicies.macChanges;
      }
      
      if (spec.securityPolicies.isForgedTransmitsOverriden) {
         securityPolicy.forgedTransmits = spec.securityPolicies.forgedTransmits;
      }
      return securityPolicy;
   }
   
   /**
    * Creates {@link NetworkPolicy.TrafficShapingPolicy} from the given {@link EditPortgroupDialogData} data.
    * 
    * @param spec
    * @return
    */
   private NetworkPolicy.TrafficShapingPolicy createShapingPolicy(
         EditPortgroupDialogData spec) {
      
      Validate.notNull(spec.trafficShapingPolicies);
      
      NetworkPolicy.TrafficShapingPolicy shapingPolicy = new NetworkPolicy.TrafficShapingPolicy();
      
      // Set values only if they are overridden. Otherwise the default value is used
      if (spec.trafficShapingPolicies.overridden) {
         // When shaping is not overridden, enabled stays null, so the rates below are never set
         // even if the dialog holds values.
         shapingPolicy.enabled = spec.trafficShapingPolicies.enabled;
      }
      
      // Boolean.TRUE.equals handles the null case, so a null or false enabled value skips the
      // rates. Example: averageBandwidth 100 becomes 100000 and burstSize 100 becomes 102400. The
      // long literals make each product use 64-bit arithmetic.
      if (Boolean.TRUE.equals(shapingPolicy.enabled)) {
         // Convert the bandwidths (x1000) and the burst size (x1024) only if the
         // policy is enabled.
         shapingPolicy.averageBandwidth = spec.trafficShapingPolicies.averageBandwidth * 1000L;
         shapingPolicy.peakBandwidth = spec.trafficShapingPolicies.peakBandwidth * 1000L;
         shapingPolicy.burstSize = spec.trafficShapingPolicies.burstSize * 1024L;
      }
      
      return shapingPolicy;
   }
   
   /**
    * Creates {@link NetworkPolicy.NicTeamingPolicy} from the given {@link NetworkPolicyData.TeamingAndFailover} data.
    * 
    * @param teamingAndFailover
    * @return
    */
   private NetworkPolicy.NicTeamingPolicy createNicTeamingPolicy(
         NetworkPolicyData.TeamingAndFailover teamingAndFailover) {
      // A null teaming section throws IllegalArgumentException here.
      Validate.notNull(teamingAndFailover);
      NetworkPolicy.NicTeamingPolicy nicTeamingPolicy = new NetworkPolicy.NicTeamingPolicy();
      
      if (teamingAndFailover.loadBalancingOverridden) {
         nicTeamingPolicy.policy = teamingAndFailover.loadBalancing;
      }
      
      if (teamingAndFailover.notifySwitchesOverridden) {
         nicTeamingPolicy.notifySwitches = teamingAndFailover.notifySwitches;
      }
      
      if (teamingAndFailover.failbackOverridden) {
         // The failback override sets rollingOrder, taking the value from the dialog's
         // rollingOrder field.
         nicTeamingPolicy.rollingOrder = teamingAndFailover.rollingOrder;
      }
      
      // Both helpers return null when their section is not overridden, leaving failure criteria or
      // NIC order unset in the policy.
      nicTeamingPolicy.failureCriteria = createFailureCriteria(teamingAndFailover);
      nicTeamingPolicy.nicOrder = createNicOrderPolicy(teamingAndFailover);
      return nicTeamingPolicy;
      
   }
   
   // Private helper methods
   
   /**
    * Creates {@link NetworkPolicy.NicFailureCriteria} from the given {@link NetworkPolicyData.TeamingAndFailover} data.
    * 
    * @param teamingAndFailover
    * @return
    */
   private NetworkPolicy.NicFailureCriteria createFailureCriteria(
         NetworkPolicyData.TeamingAndFailover teamingAndFailover) {
      
      // Stays null unless failure detection is overridden; only checkBeacon is copied.
      NetworkPolicy.NicFailureCriteria failureCriteria = null;
      
      if (teamingAndFailover.failureDetectionOverridden) {
         failureCriteria = new NetworkPolicy.NicFailureCriteria();
         failureCriteria.checkBeacon = teamingAndFailover.checkBeacon;
      }
      
      return failureCriteria;
   }
   
   /**
    * Creates {@link NetworkPolicy.NicOrderPolicy} from the given {@link NetworkPolicyData.TeamingAndFailover} data.
    * 
    * @param teamingAndFailover
    * @return
    */
   private NetworkPolicy.NicOrderPolicy createNicOrderPolicy(
         NetworkPolicyData.TeamingAndFailover teamingAndFailover) {
      
      NetworkPolicy.NicOrderPolicy nicOrderPolicy = null;
      
      if (teamingAndFailover.failoverOrderOverridden) {
         nicOrderPolicy = new NetworkPolicy.NicOrderPolicy();
         // The active and standby lists are copied independently, so a missing list leaves just
         // that array null inside a non-null order policy.
         if (teamingAndFailover.pnics != null && teamingAndFailover.pnics.active != null) {
            nicOrderPolicy.activeNic = teamingAndFailover.pnics.active
                  .toArray(new String[0]);
         }
         if (teamingAndFailover.pnics != null && teamingAndFailover.pnics.standby != null) {
            nicOrderPolicy.standbyNic = teamingAndFailover.pnics.standby
                  .toArray(new String[0]);
         }
      }
      
      return nicOrderPolicy;
   }
   
}
