/*
 * Reports and changes a host's power management policy. getPowerConfigHardware runs one query
 * covering the host and its HostPowerSystem. It reads the CPU power hardware support and the
 * current policy name, and returns both in a DynamicObject with the policy name localized.
 * getPowerConfigHardwareImmutable makes the property read-only unless Util.checkHostAvailability
 * passes for Host.Config.Power. apply looks up the power system reference and calls
 * configurePolicy with the spec's policy key. The data and authorization services arrive through
 * setters, which must run before any of these methods.
 */
package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vim.host.PowerSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.common.DynamicObject;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.security.LegacyAuthorizationService;
import com.vmware.vsphere.client.host.config.PowerConfigHardwareSpec;
import com.vmware.vsphere.client.host.util.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Data provider for host power system management options.<br>
 * Data Properties:<br>
 *    <ul>
 *       <li>HostSystem.powerConfigHardware - host power configuration that is dependent on the host model</li>
 *       <li>HostSystem.powerConfigHardware.technology - the power management technology supported on the host</li>
 *       <li>HostSystem.powerConfigHardware.powerSystemCurrentPolicy - the current power policy selected</li>
 *    </ul>
 *
 */
public class PowerConfigHardwareProvider implements PropertyProviderBean, MutationProvider {
   
   private static final Log _logger = LogFactory.getLog(PowerConfigHardwareProvider.class);
   /**
    * Must be set through setDataService before use, because every query here goes through it.
    */
   private DataService _dataService;
   private LegacyAuthorizationService _authService;
   
   public void setDataService(DataService dataService) {
      _dataService = dataService;
   }

   public void setAuthorizationService(LegacyAuthorizationService authService) {
      _authService = authService;
   }

   @type("HostSystem")
   public DynamicObject getPowerConfigHardware(ManagedObjectReference hostRef) throws Exception {
      // The two constraints are joined with OR so that a single query covers both the host and its
      // power system. Each property is then taken from whichever result item holds it.
      ObjectIdentityConstraint hostConstraint = QueryUtil.createObjectIdentityConstraint(hostRef);
      Constraint psConstraint = QueryUtil.createConstraintForRelationship(hostRef,
            "configManager.powerSystem", "HostPowerSystem");
      Constraint constraint = QueryUtil.combineIntoSingleConstraint(new Constraint[] {
            hostConstraint, psConstraint }, Conjoiner.OR);

      QuerySpec query = QueryUtil.buildQuerySpec(constraint, new String[] {
            "hardware.cpuPowerManagementInfo.hardwareSupport",
            "info.currentPolicy.name" });
      ResultSet resultSet = QueryUtil.getData(_dataService, query);
      // A query error is only logged, and any items that did come back are still read.
      if (resultSet.error != null) {
         _logger.error(resultSet.error);
      }

      ResultItem[] resultItems = resultSet.items;

      // The defaults are empty strings, and the result array below always lists both names, even
      // when the query returns no items.
      String hardwareSupportTechnology = "";
      String powerSystemCurrentPolicy = "";

      if (!ArrayUtil.isNullOrEmpty(resultItems)) {
         for (ResultItem resultItem : resultItems) {
            PropertyValue[] propValues = resultItem.properties;
            if (!ArrayUtil.isNullOrEmpty(propValues)) {
               for (PropertyValue propValue : propValues) {
                     String propName = propValue.propertyName;
                     if ("hardware.cpuPowerManagementInfo.hardwareSupport"
                           .equals(propName)) {
                        hardwareSupportTechnology = (String) propValue.value;
                     } else if ("info.currentPolicy.name"
                           .equals(propName)) {
                        String policyName = (String) propValue.value;
                        // The raw policy name is passed to LocalizationUtil, and the returned text
                        // is what the result reports.
                        powerSystemCurrentPolicy = LocalizationUtil
                              .getLocalizedMessage(policyName);
                     }
               }
            }
         }
      }

      DynamicObject result = new DynamicObject();
      result.properties = new NameValuePair[] {
            new NameValuePair("technology", hardwareSupportTechnology),
            new NameValuePair("powerSystemCurrentPolicy",
                  powerSystemCurrentPolicy) };

      return result;
   }

   /**
    * Depends only on the availability check for Host.Config.Power. Unlike the memory
    * configuration, no further property is looked up.
    */
   @ModelMetadata(type = "HostSystem", property = "powerConfigHardware.@info.immutable")
   public boolean getPowerConfigHardwareImmutable(ManagedObjectReference hostRef) {
      boolean immutable = !Util.checkHostAvailability(hostRef,
                                                      new String[] {"Host.Config.Power"},
                                                      _dataService,
                                                      _authService);
      return immutable;
   }
   
   public OperationResult apply(ManagedObjectReference hostRef, PowerConfigHardwareSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = hostRef;
      try {
         // When the host has no power system reference, nothing is changed and the result reports
         // no error.
         ManagedObjectReference psMor = (ManagedObjectReference) QueryUtil.getProperty(_dataService, hostRef, "configManager.powerSystem");
       if(psMor != null){
       PowerSystem powerSystem = (PowerSystem) ManagedObjectUtil.getManagedObject(psMor);
       // spec.policyKey is passed unchanged. If spec is null, the exception raised here is turned
       // into a fault by the catch below.
       powerSystem.configurePolicy(spec.policyKey);
       }
      } catch (Exception ex) {
         _logger.error("Boot device mutation failed", ex);
         // Create and fill the error object
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }
}
