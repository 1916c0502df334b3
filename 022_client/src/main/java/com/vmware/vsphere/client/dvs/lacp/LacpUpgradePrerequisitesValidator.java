/*
 * Runs the checks that decide whether a distributed switch can move from legacy switch-wide LACP
 * to LAG-based LACP, each producing a ValidationCheckResult with a pass or fail type, a localized
 * check name, a message and optional affected entity names. validatePrerequisites orders them:
 * port group accessibility first, then uplink port group count and LACP-enabled uplink port
 * groups, then port group privileges and overrides, then host checks, returning early when a
 * prerequisite check fails. The individual check methods catch their own exceptions and turn them
 * into a generic-error failure, while the two retrieval helpers throw and are caught by the
 * orchestrating method. All reads go through the data service and authorization service fixed at
 * construction.
 */
package com.vmware.vsphere.client.dvs.lacp;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.security.LegacyAuthorizationService;
import com.vmware.vsphere.client.dvs.api.common.ValidationResultType;
import com.vmware.vsphere.client.dvs.api.featureupgrade.ValidationCheckResult;
import com.vmware.vsphere.client.dvs.impl.DvsUtil;
import com.vmware.vsphere.client.networking.util.I18nUtil;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Upgrade prerequisites validator that checks if it is possible to migrate
 * a distributed switch from legacy LACP to LAG based LACP. Checks that cannot
 * be executed are reported as failed checks with a generic error.
 */
public final class LacpUpgradePrerequisitesValidator {
   private static final Log _logger = LogFactory
      .getLog(LacpUpgradePrerequisitesValidator.class);

   /**
    * Privilege identifiers passed to the authorization check for each port group and each host
    * respectively.
    */
   private static final String PRIVILEGE_PORT_GROUP_MODIFY =
      "DVPortgroup.Modify";

   private static final String PRIVILEGE_HOST_CONFIG_NETWORK =
      "Host.Config.Network";

   private static final String[] REQUIRED_PRIVILEGES_FOR_PORT_GROUP =
      { PRIVILEGE_PORT_GROUP_MODIFY };

   private static final String[] REQUIRED_PRIVILEGES_FOR_HOST =
      { PRIVILEGE_HOST_CONFIG_NETWORK };

   /**
    * Legacy LACP enable flag of the default port config, read per uplink port group.
    */
   private static final String PROP_LEGACY_LACP_ENABLE =
      "config.defaultPortConfig[@type='VMwareDVSPortSetting'].lacpPolicy.enable.value";

   private static final String PROP_PORT_GROUP_NAME = "name";

   /**
    * Port group policy flag telling whether uplink teaming may be overridden per port.
    */
   private static final String PROP_PORT_GROUP_TEAMING_OVERRIDE =
      "config.policy[@type='VMwareDVSPortgroupPolicy'].uplinkTeamingOverrideAllowed";

   /**
    * Total host count of the switch, compared in validateHostAccessibility with the length of the
    * accessible host member array.
    */
   private static final String PROP_ALL_HOSTS_COUNT = "summary.numHosts";

   private static final String PROP_ACCESSIBLE_HOSTS_COUNT =
      "summary.hostMember._length";

   private static final String PROP_HOST_NAME = "name";

   private static final String PROP_HOST_POWER_STATE = "runtime.powerState";

   private static final String PROP_HOST_CONNECTION_STATE =
      "runtime.connectionState";

   private final DataService _dataService;
   private final LegacyAuthorizationService _authorizationService;

   /**
    * Validate the prerequisites of LACP upgrade.
    *
    * @param dvsRef
    *           LACP-enabled distributed virtual switch reference.
    * @return A list with all the prerequisite checks that need to pass before
    *         the LACP upgrade.
    */
   public ValidationCheckResult[] validatePrerequisites(
      final ManagedObjectReference dvsRef) throws Exception {
      // A null switch yields null, not an empty array.
      if (dvsRef == null) {
         return null;
      }

      List<ValidationCheckResult> results =
         new ArrayList<ValidationCheckResult>();

      // Port Group Accessibility
      ValidationCheckResult pgAccessResult = validatePortGroupAccessibility(dvsRef);
      results.add(pgAccessResult);

      // On failure the result holds only this one item, so the caller sees no other checks.
      if (pgAccessResult.type != ValidationResultType.pass) {
         // if port groups are inaccessible, other checks depending on them
         // can't be executed at all, so verify that all port
         // groups are accessible first and don't proceed unless this is true
         return new ValidationCheckResult[] { pgAccessResult };
      }

      // Port Group validations that need access to port group data
      try {
         // A missing property makes the unboxing in retrieveUplinkPortGroupCount throw, which
         // lands in the catch below as a generic lacpConfig error.
         int uplinkPgCount = retrieveUplinkPortGroupCount(dvsRef);
         // E.g. two uplink port groups give [port group access pass, multiple uplink port groups
         // fail] and nothing more.
         if (uplinkPgCount > 1) {
            // multiple lag scenario
            results.add(createMultipleUplinkPortGroupValidationResult());
            // can not proceed with other port group validations
            return toArray(results);
         }

         List<String> lacpUplinkPortGroups = retrieveLacpEnabledUplinkPortGroups(dvsRef);
         ValidationCheckResult res = null;
         res = createExistingLacpConfigValidationResult(lacpUplinkPortGroups);
         results.add(res);

         // Zero LACP uplink port groups also stops here, ending the list with a passing "no LAGs"
         // result and skipping all later checks.
         if (lacpUplinkPortGroups.size() != 1) {
            // Don't execute further validations if we don't have a unique LACP uplink PG
            return toArray(results);
         }
      } catch (Exception e) {
         // Any failure in the port group reads is reported under the lacpConfig check name with
         // the generic message.
         _logger.error(e);

         String message = I18nUtil.text("lacp.upgrade.check.lacpConfig.name");
         results.add(createGeneralErrorValidationResult(message));

         // similar behavior to port group accessibility - return upon encountering
         // a failed check
         return toArray(results);
      }

      // Port Group Privileges
      ValidationCheckResult pgPrivilegesResult = validatePortGroupPrivileges(dvsRef);
      // A privilege failure, including a generic error, replaces the accessibility entry in place,
      // so the list keeps one port-group-access slot; a passing privilege check adds nothing.
      if (pgPrivilegesResult.type == ValidationResultType.fail) {
         // replace pass with fail
         results.set(results.indexOf(pgAccessResult), pgPrivilegesResult);
      }

      // Port Group overrides
      ValidationCheckResult pgOverridesResult = validatePortGroupOverrides(dvsRef);
      results.add(pgOverridesResult);

      // Host Accessibility
      ValidationCheckResult hostAccessResult = validateHostAccessibility(dvsRef);
      // The no-hosts case is recognized by comparing the message with the same localized text
      // validateHostAccessibility uses; in that case or on failure only the accessibility result
      // is added, otherwise it is replaced by the privilege and connectivity results.
      if (hostAccessResult.type == ValidationResultType.fail
         || I18nUtil.text("lacp.upgrade.check.hostAccess.noHosts").equals(
            hostAccessResult.message)) {
         results.add(hostAccessResult);
      } else {
         ValidationCheckResult hostPrivilegesResult =
            validateHostPrivileges(dvsRef);
         results.add(hostPrivilegesResult);

         ValidationCheckResult hostConnectivityResult =
            validateHostConnectivity(dvsRef);
         results.add(hostConnectivityResult);
      }

      return toArray(results);
   }

   /**
    * Check if legacy LACP is enabled on the distributed switch
    *
    * @param dvsRef The distributed switch reference
    * @return True if the lacp is enabled on at least one uplink port group
    */
   public Boolean validateLacpEnabled(final ManagedObjectReference dvsRef)
      throws Exception {
      // True when at least one uplink port group has the legacy flag set; a null map from the
      // query counts as none.
      List<String> lacpUplinkPortGroups = retrieveLacpEnabledUplinkPortGroups(dvsRef);
      return !lacpUplinkPortGroups.isEmpty();
   }

   private int retrieveUplinkPortGroupCount(
      final ManagedObjectReference dvsRef) throws Exception {
      // Unboxing a null property value throws NullPointerException.
      return (Integer) QueryUtil.getProperty(_dataService, dvsRef,
         "config.uplinkPortgroup._length");
   }

   private ValidationCheckResult validatePortGroupAccessibility(
      final ManagedObjectReference dvsRef) {
      String checkName = I18nUtil.text("lacp.upgrade.check.pgAccess.name");
      try {
         boolean allAccessibile =
            DvsUtil.areAllPortGroupsAccessible(dvsRef, _dataService);
         if (allAccessibile) {
            return createCheckResult(ValidationResultType.pass, checkName,
               I18nUtil.text("lacp.upgrade.check.pgAccess.pass"), null);
         } else {
            return createCheckResult(ValidationResultType.fail, checkName,
               I18nUtil.text("lacp.upgrade.check.pgAccess.fail.noAccess"), null);
         }
      } catch (Exception e) {
         _logger.error(e);
         return createGeneralErrorValidationResult(checkName);
      }
   }

   private List<String> retrieveLacpEnabledUplinkPortGroups(
      final ManagedObjectReference dvsRef) throws Exception {
      // Map keyed by port group object; each value maps property name to value.
      Map<Object, Map<String, Object>> legacyLacpConfig =
         Util.propertyValuesToMap(QueryUtil.getPropertiesForRelatedObjects(
            _dataService, dvsRef, "uplinkPortgroup",
            DistributedVirtualPortgroup.class.getSimpleName(), new String[] {
               PROP_LEGACY_LACP_ENABLE, PROP_PORT_GROUP_NAME }));
      List<String> lacpUplinkPortGroups = new ArrayList<String>();
      if (legacyLacpConfig == null) {
         return lacpUplinkPortGroups;
      }

      for (Map<String, Object> props : legacyLacpConfig.values()) {
         Boolean lacpEnabled =
            (Boolean) props.get(PROP_LEGACY_LACP_ENABLE);

         String uplinkPgName = (String) props.get(PROP_PORT_GROUP_NAME);
         // Port groups without a readable name are skipped even if LACP is enabled on them.
         if (uplinkPgName == null) {
            _logger.error("Unable to retrieve an uplink name of the "
               + "distributed switch " + dvsRef.toString());
            continue;
         }

         // A missing flag counts as disabled.
         if (lacpEnabled != null && lacpEnabled) {
            lacpUplinkPortGroups.add(uplinkPgName);
         }
      }

      return lacpUplinkPortGroups;
   }

   private ValidationCheckResult validatePortGroupPrivileges(
      final ManagedObjectReference dvsRef) {
      String checkName = I18nUtil.text("lacp.upgrade.check.pgPrivileges.name");
      try {
         // Uses the "portgroup" relation, so every port group of the switch is checked, not only
         // uplink ones.
         PropertyValue[] entityNames =
            QueryUtil.getPropertiesForRelatedObjects(_dataService, dvsRef,
               "portgroup",
               DistributedVirtualPortgroup.class.getSimpleName(), new String[] {
                  PROP_PORT_GROUP_NAME });

         // Yields the names of entities lacking any of the required privileges; those names become
         // the affected entities on failure.
         List<String> noPrivList =
            Util.checkEntitiesWithMissingPrivileges(entityNames,
               REQUIRED_PRIVILEGES_FOR_PORT_GROUP, _authorizationService);

         if (noPrivList.isEmpty()) {
            return createCheckResult(ValidationResultType.pass, checkName,
               I18nUtil.text("lacp.upgrade.check.pgPrivileges.pass"), null);
         } else {
            return createCheckResult(ValidationResultType.fail, checkName,
               I18nUtil.text("lacp.upgrade.check.pgPrivileges.fail.noPrivileges"),
               noPrivList.toArray(new String[noPrivList.size()]));
         }
      } catch (Exception e) {
         _logger.error(e);
         return createGeneralErrorValidationResult(checkName);
      }
   }

   private ValidationCheckResult validatePortGroupOverrides(
      final ManagedObjectReference dvsRef) {
      String checkName = I18nUtil.text("lacp.upgrade.check.pgOverrides.name");
      try {
         ResultSet rs =
            DvsUtil.retrievePortGroupsByOverridablePolicy(_dataService, dvsRef,
               PROP_PORT_GROUP_TEAMING_OVERRIDE, new String[] {
                  PROP_PORT_GROUP_NAME });

         ValidationCheckResult result;
         // A null result set or one carrying a data-service error both map to the generic error.
         if (rs == null) {
            result = createGeneralErrorValidationResult(checkName);
         } else if (rs.error != null) {
            // the data service has thrown an error
            _logger.error(
               "Could not retrieve port groups that allow uplink teamin override",
               rs.error);

            result = createGeneralErrorValidationResult(checkName);
         } else if (ArrayUtils.isEmpty(rs.items)) {
            String[] portKeys =
               DvsUtil.retrieveStandaloneAndConflictPortKeys(dvsRef);
            if (portKeys == null || portKeys.length == 0) {
               result =
                  createCheckResult(ValidationResultType.pass, checkName,
                     I18nUtil.text("lacp.upgrade.check.pgOverrides.pass"), null);
            } else {
               result =
                  createCheckResult(ValidationResultType.fail, checkName,
                     I18nUtil.text("lacp.upgrade.check.pgOverrides.fail.standalonePorts"),
                     null);
            }
         } else {
            // Each port group returned allows teaming override, and its name is listed as an
            // affected entity.
            Map<Object, Map<String, Object>> results =
               Util.resultSetToMap(rs);
            List<String> overrideAllowedPgList = new ArrayList<String>();
            for (Map<String, Object> pgProps : results.values()) {
               String name = (String) pgProps.get(PROP_PORT_GROUP_NAME);
               overrideAllowedPgList.add(name);
            }
            assert !overrideAllowedPgList.isEmpty();
            String[] affectedEntities =
               overrideAllowedPgList
                  .toArray(new String[overrideAllowedPgList.size()]);
            result =
               createCheckResult(ValidationResultType.fail, checkName,
                  I18nUtil.text("lacp.upgrade.check.pgOverrides.fail.overrideAllowed"),
                  affectedEntities);
         }
         return result;
      } catch (Exception e) {
         _logger.error(e);
         return createGeneralErrorValidationResult(checkName);
      }
   }

   private ValidationCheckResult validateHostAccessibility(
      final ManagedObjectReference dvsRef) {
      String checkName = I18nUtil.text("lacp.upgrade.check.hostAccess.name");
      try {
         String[] dvsHostAccessProps =
            new String[] { PROP_ALL_HOSTS_COUNT, PROP_ACCESSIBLE_HOSTS_COUNT };
         PropertyValue[] propertyValues =
            QueryUtil.getProperties(_dataService, dvsRef,
               dvsHostAccessProps);

         // An empty property array is treated as a switch without hosts and passes with the
         // noHosts message, which validatePrerequisites looks for.
         if (ArrayUtils.isEmpty(propertyValues)) {
            return createCheckResult(ValidationResultType.pass, checkName,
               I18nUtil.text("lacp.upgrade.check.hostAccess.noHosts"), null);
         }

         Map<Object, Map<String, Object>> rs =
            Util.propertyValuesToMap(propertyValues);
         // Exactly one entry is expected, keyed by the switch reference itself.
         if (rs == null || rs.size() != 1) {
            return createGeneralErrorValidationResult(checkName);
         }
         Map<String, Object> props = rs.get(dvsRef);
         if (props == null) {
            return createGeneralErrorValidationResult(checkName);
         }

         Integer allHostCount =
            (Integer) props.get(PROP_ALL_HOSTS_COUNT);
         if (allHostCount == null) {
            return createGeneralErrorValidationResult(checkName);
         }
         Integer accessibleHostCount =
            (Integer) props.get(PROP_ACCESSIBLE_HOSTS_COUNT);
         // A missing accessible count is taken as 0, e.g. numHosts 3 with no hostMember data gives
         // 3 != 0 and a failure.
         if (accessibleHostCount == null) {
            accessibleHostCount = 0;
         }

         // Comparing int values avoids Integer identity comparison.
         if (allHostCount.intValue() == accessibleHostCount.intValue()) {
            return createCheckResult(ValidationResultType.pass, checkName,
               I18nUtil.text("lacp.upgrade.check.hostAccess.pass"), null);
         } else {
            return createCheckResult(ValidationResultType.fail, checkName,
               I18nUtil.text("lacp.upgrade.check.hostAccess.fail.noAccess"), null);
         }
      } catch (Exception e) {
         _logger.error(e);
         return createGeneralErrorValidationResult(checkName);
      }
   }

   private ValidationCheckResult validateHostPrivileges(
      final ManagedObjectReference dvsRef) {
      // Reuses the hostAccess check name and pass message, so privilege results appear under the
      // same check as host accessibility.
      String checkName = I18nUtil.text("lacp.upgrade.check.hostAccess.name");
      try {
         PropertyValue[] entityNames =
            QueryUtil.getPropertiesForRelatedObjects(_dataService, dvsRef,
               "host", HostSystem.class.getSimpleName(),
               new String[] { PROP_HOST_NAME });

         List<String> noPrivList =
            Util.checkEntitiesWithMissingPrivileges(entityNames,
               REQUIRED_PRIVILEGES_FOR_HOST, _authorizationService);

         if (noPrivList.isEmpty()) {
            return createCheckResult(ValidationResultType.pass,
               checkName,
               I18nUtil.text("lacp.upgrade.check.hostAccess.pass"), null);
         } else {
            return createCheckResult(ValidationResultType.fail,
               checkName,
               I18nUtil.text("lacp.upgrade.check.hostAccess.fail.noPrivileges"),
               noPrivList.toArray(new String[noPrivList.size()]));
         }
      } catch (Exception e) {
         _logger.error(e);
         return createGeneralErrorValidationResult(checkName);
      }
   }

   private ValidationCheckResult validateHostConnectivity(
      final ManagedObjectReference dvsRef) {
      String checkName = I18nUtil.text("lacp.upgrade.check.hostState.name");
      try {
         Map<Object, Map<String, Object>> rs =
            Util.propertyValuesToMap(QueryUtil.getPropertiesForRelatedObjects(
               _dataService, dvsRef, "host",
               HostSystem.class.getSimpleName(), new String[] {
                  PROP_HOST_NAME,
                  PROP_HOST_CONNECTION_STATE,
                  PROP_HOST_POWER_STATE }));
         List<String> notRespondingHostList = new ArrayList<String>();

         for (Map<String, Object> pgProps : rs.values()) {
            String name = (String) pgProps.get(PROP_HOST_NAME);
            HostSystem.ConnectionState connectionState =
               (HostSystem.ConnectionState) pgProps
                  .get(PROP_HOST_CONNECTION_STATE);
            HostSystem.PowerState powerState =
               (HostSystem.PowerState) pgProps
                  .get(PROP_HOST_POWER_STATE);

            // A host missing its name or connection state aborts the whole check with a generic
            // error rather than just listing it.
            if (name == null || connectionState == null) {
               return createGeneralErrorValidationResult(checkName);
            }

            // A host is listed when it is not connected or not powered on; a missing power state
            // fails the equals test and so lists the host.
            if (!HostSystem.ConnectionState.connected.equals(connectionState)
               || !HostSystem.PowerState.poweredOn.equals(powerState)) {
               notRespondingHostList.add(name);
            }
         }

         if (notRespondingHostList.isEmpty()) {
            return createCheckResult(ValidationResultType.pass,
               checkName,
               I18nUtil.text("lacp.upgrade.check.hostState.pass"), null);
         }

         String[] affectedEntities =
            notRespondingHostList
               .toArray(new String[notRespondingHostList.size()]);
         return createCheckResult(ValidationResultType.fail,
            checkName,
            I18nUtil.text("lacp.upgrade.check.hostState.fail.noConnectivity"),
            affectedEntities);
      } catch (Exception e) {
         _logger.error(e);
         return createGeneralErrorValidationResult(checkName);
      }
   }

   /**
    * Both services are mandatory; a null argument throws IllegalArgumentException before any field
    * is set.
    */
   private LacpUpgradePrerequisitesValidator(final DataService dataService,
      final LegacyAuthorizationService authorizationService) {
      if (dataService == null) {
         throw new IllegalArgumentException(
            "Parameter 'dataService' is required.");
      }

      if (authorizationService == null) {
         throw new IllegalArgumentException(
            "Parameter 'authorizationService' is required.");
      }

      _dataService = dataService;
      _authorizationService = authorizationService;
   }

   private static ValidationCheckResult createMultipleUplinkPortGroupValidationResult() {
      return createCheckResult(ValidationResultType.fail,
         I18nUtil.text("lacp.upgrade.check.lacpConfig.name"),
         I18nUtil.text("lacp.upgrade.check.lacpConfig.fail.multipleUplinkPortGroups"),
         null);
   }

   /**
    * Maps the count to a result: 0 passes with "no LAGs", 1 passes with the single name as
    * affected entity, 2 or more fail listing every name.
    */
   private static ValidationCheckResult createExistingLacpConfigValidationResult(
      final List<String> lacpUplinkPortGroups) {
      String[] entityArray =
         lacpUplinkPortGroups.toArray(new String[lacpUplinkPortGroups.size()]);
      String lacpConfigName =
         I18nUtil.text("lacp.upgrade.check.lacpConfig.name");

      if (lacpUplinkPortGroups.isEmpty()) {
         return createCheckResult(ValidationResultType.pass,
            lacpConfigName,
            I18nUtil.text("lacp.upgrade.check.lacpConfig.pass.noLags"), null);
      }

      if (lacpUplinkPortGroups.size() == 1) {
         return createCheckResult(ValidationResultType.pass,
            lacpConfigName,
            I18nUtil.text("lacp.upgrade.check.lacpConfig.pass.singleLag"),
            entityArray);
      }

      return createCheckResult(ValidationResultType.fail, lacpConfigName,
         I18nUtil.text("lacp.upgrade.check.lacpConfig.fail.multipleLags"),
         entityArray);
   }

   /**
    * The generic error is always a fail type, so it also triggers the early returns and the
    * privilege replacement in validatePrerequisites.
    */
   private static ValidationCheckResult createGeneralErrorValidationResult(
      final String checkName) {
      return createCheckResult(ValidationResultType.fail, checkName,
         I18nUtil.text("lacp.upgrade.check.genericError"), null);
   }

   private static ValidationCheckResult createCheckResult(
      final ValidationResultType type,
      final String checkName,
      final String message,
      final String[] affectedEntities) {
      ValidationCheckResult result = new ValidationCheckResult();
      result.type = type;
      result.checkName = checkName;
      result.message = message;
      // Cloning keeps the result from sharing the caller's array.
      result.affectedEntities = affectedEntities == null ? null :
         affectedEntities.clone();
      return result;
   }

   private static ValidationCheckResult[] toArray(
      final List<ValidationCheckResult> results) {
      return results.toArray(new ValidationCheckResult[results.size()]);
   }
}
