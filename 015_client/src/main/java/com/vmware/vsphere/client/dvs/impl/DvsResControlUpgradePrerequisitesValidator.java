package com.vmware.vsphere.client.dvs.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.security.LegacyAuthorizationService;
import com.vmware.vsphere.client.common.ValidationResultType;
import com.vmware.vsphere.client.dvs.featureupgrade.ValidationCheckResult;
import com.vmware.vsphere.client.dvs.lacp.LacpUpgradePrerequisitesValidator;
import com.vmware.vsphere.client.networking.util.I18nUtil;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class responsible for running a series of pre-flight checks on a given
 * DVS object to determine if its ready for the resource control upgrade.
 * 
 */
public class DvsResControlUpgradePrerequisitesValidator {

   private static final Log _logger = LogFactory.getLog(LacpUpgradePrerequisitesValidator.class);

   private static final String PRIVILEGE_PORT_GROUP_MODIFY = "DVPortgroup.Modify";
   private static final String[] REQUIRED_PRIVILEGES_FOR_PORT_GROUP = { PRIVILEGE_PORT_GROUP_MODIFY };

   private static final String PROP_PORT_GROUP_NAME = "name";
   private static final String PROP_NETIORM_POLICY_OVERRIDE = "config.policy" +
                                    ".networkResourcePoolOverrideAllowed";

   private static final String RELATION_HOST = "summary.hostMember";
   private static final String PROP_HOST_CONNECTION_STATE = "connectionState";
   private static final String PROP_HOST_NAME = "name";


   private final DataService _dataService;
   private final LegacyAuthorizationService _authorizationService;

   /**
    * Performs pre-flight validation checks on a given DVS to determine whether
    * the DVS should be upgraded.
    *
    * @param dvsRef
    *           a reference to the dvs object to be upgraded.
    * @return an array of validation results.
    * @throws Exception
    */
   public ValidationCheckResult[] validatePrerequisites(
                                  ManagedObjectReference dvsRef)
                                  throws Exception {
      // A null reference yields null rather than an empty array, so callers must handle both.
      if (dvsRef == null) {
         return null;
      }

      List<ValidationCheckResult> results =
                                  new ArrayList<ValidationCheckResult>();

      // fireup the port group access check
      ValidationCheckResult pgAccessCheckResult =
                           validatePortGroupAccessibility(dvsRef);

      // add this check result to the final list
      results.add(pgAccessCheckResult);


      // should we mark certain other validations as failed
      // even if they succeed, because of a general failure
      // that has occurred before, in order to avoid some
      // of the negative side effects
      boolean markValidationAsFailed = false;


      // lets fetch the data all the subsequent validation checks require

      // we also fetch the connection state of the hosts
      NetworkResourcePool[] pools = null;
      String[] disconnectedHosts = null;
      // Both fetches share one try block. If the pool fetch throws, disconnectedHosts is never
      // assigned. The flag then turns the next three checks into generic errors, so neither null
      // value is read as real data.
      try {
         // fetch the NRPs
         pools =
            (NetworkResourcePool[])QueryUtil.getProperty(
                                               _dataService,
                                               dvsRef,
                                               "networkResourcePool");

         // fetch the disconnected hosts
         disconnectedHosts = retrieveDisconnectedHosts(dvsRef);
      }
      catch(Exception ex) {
         _logger.error(ex);
         markValidationAsFailed = true;
      }

      // add the host connection state check
      results.add(validateHostConnectionState(disconnectedHosts, markValidationAsFailed));

      // add the cos tags check
      results.add(validateCosTags(pools, markValidationAsFailed));

      // add the user defined network resource pools check
      ValidationCheckResult userDefinedPoolsCheckResult = validateUserDefinedPools(pools, markValidationAsFailed);
      // In the flagged case this check reports a generic fail. That is not pass, so the override
      // check below still runs and also returns a generic error.
      results.add(userDefinedPoolsCheckResult);

      // should we check the port group overrides
      if (userDefinedPoolsCheckResult.type != ValidationResultType.pass) {
         ValidationCheckResult pgOverrideCheckResult =
                              validatePortGroupOverrides(dvsRef, markValidationAsFailed);

         // add this check result to the final list
         results.add(pgOverrideCheckResult);

         // should we check the port group privileges
         if (pgOverrideCheckResult.type != ValidationResultType.fail) {
            // fetch the port groups that have associations with
            // network resource pools
            PropertyValue[] pgNames = retrievePoolAssociatedPortGroups(dvsRef);

            // the privileges check shares its name with the port group access
            // check, so we first execute it and later decide whether its
            // result replaces the access check's result.
            ValidationCheckResult pgPrivCheckResult =
                                  validatePortGroupPrivileges(pgNames, markValidationAsFailed);

            // if the current result is bad let's take it otherwise let's take
            // the previous one
            if (pgPrivCheckResult.type == ValidationResultType.fail) {
               // Replaces the access check's entry in place, so the list keeps one entry under
               // that check name, in the same position.
               results.set(results.indexOf(pgAccessCheckResult), pgPrivCheckResult);
            }
         }
      }
      // Order: access (or privilege) check, host state, CoS tags, user-defined pools, then the
      // optional override check. That gives 4 or 5 entries.
      return toArray(results);
   }

   /**
    * Both services are mandatory. Null is rejected here so that later calls never have to test for
    * it.
    */
   private DvsResControlUpgradePrerequisitesValidator(
                                                      DataService dataService,
                                                      LegacyAuthorizationService authorizationService) {
      if (dataService == null) {
         throw new IllegalArgumentException("Parameter 'dataService' is required.");
      }

      if (authorizationService == null) {
         throw new IllegalArgumentException(
                        "Parameter 'authorizationService' is required.");
      }

      _dataService = dataService;
      _authorizationService = authorizationService;
   }

   private static ValidationCheckResult[] toArray(List<ValidationCheckResult> results) {
      return results.toArray(new ValidationCheckResult[results.size()]);
   }

   /**
    * A generic error is always a fail with no affected entities. It is used both for caught
    * exceptions and for checks skipped because of the earlier fetch failure.
    */
   private static ValidationCheckResult createGeneralErrorValidationResult(String checkName) {
      return createCheckResult(
                  ValidationResultType.fail,
                  checkName,
                  I18nUtil.text("resControl.upgrade.check.genericError"),
                  null);
   }

   private static ValidationCheckResult createCheckResult(
                                         ValidationResultType type,
                                         String checkName,
                                         String message,
                                         String[] affectedEntities) {
      ValidationCheckResult result = new ValidationCheckResult();

      result.type = type;
      result.checkName = checkName;
      result.message = message;
      result.affectedEntities = affectedEntities;

      return result;
   }

   /**
    * Exceptions from the accessibility lookup are logged and turned into a generic fail result
    * rather than rethrown.
    */
   private ValidationCheckResult validatePortGroupAccessibility(ManagedObjectReference dvsRef)
                                 throws Exception {
      final String checkName = I18nUtil.text("resControl.upgrade.check.pgAccess.name");

      try {
         boolean allAccessible = DvsUtil.areAllPortGroupsAccessible(dvsRef, _dataService);

         if (allAccessible) {
            // the check passed
            return createCheckResult(
                  ValidationResultType.pass,
                  checkName,
                  I18nUtil.text("resControl.upgrade.check.pgAccess.pass"),
                  null);
         }
         else {
            // the check failed
            return createCheckResult(
                  ValidationResultType.fail,
                  checkName,
                  I18nUtil.text("resControl.upgrade.check.pgAccess.fail.noAccess"),
                  null);
         }
      }
      catch(Exception ex) {
         _logger.error(ex);
         return createGeneralErrorValidationResult(checkName);
      }
   }

   private ValidationCheckResult validatePortGroupPrivileges(
         PropertyValue[] pgNames,
         boolean markAsFailed)
         throws Exception {
      // Deliberately reuses the access check's name so that its result can stand in for that
      // entry.
      final String checkName = I18nUtil.text("resControl.upgrade.check.pgAccess.name");

      // When the shared data fetch failed, no privilege lookup is attempted.
      if (markAsFailed) {
         return createGeneralErrorValidationResult(checkName);
      }

      try {
         // Every port group name passed in must hold DVPortgroup.Modify. Any names lacking it are
         // reported as affected entities.
         List<String> noPrivList =
               Util.checkEntitiesWithMissingPrivileges(
                     pgNames,
                     REQUIRED_PRIVILEGES_FOR_PORT_GROUP,
                     _authorizationService);

         // check if it has failed
         if (noPrivList.isEmpty()) {
            // the check passed
            return createCheckResult(
                  ValidationResultType.pass,
                  checkName,
                  I18nUtil.text("resControl.upgrade.check.pgAccess.pass"),
                  null);
         }
         else {
            // the check failed
            return createCheckResult(
                  ValidationResultType.fail,
                  checkName,
                  I18nUtil.text("resControl.upgrade.check.pgAccess.fail.noPrivileges"),
                  noPrivList.toArray(new String[noPrivList.size()]));
         }
      }
      catch(Exception ex) {
         _logger.error(ex);
         return createGeneralErrorValidationResult(checkName);
      }
   }

   /**
    * Possible outcomes: no result set, or a result set carrying an error, gives a generic fail. No
    * overridable port groups gives a pass, or a warning when standalone or conflict ports exist.
    * Otherwise a warning lists the port groups that allow overrides.
    */
   private ValidationCheckResult validatePortGroupOverrides(ManagedObjectReference dvsRef,
                                                            boolean markAsFailed) throws Exception {
      ValidationCheckResult result = null;
      final String checkName = I18nUtil.text("resControl.upgrade.check.pgOverrides.name");

      if (markAsFailed) {
         return createGeneralErrorValidationResult(checkName);
      }

      try {
         // query for all port groups that allow NRP overriding
         ResultSet rs = DvsUtil.retrievePortGroupsByOverridablePolicy(
               _dataService, dvsRef, PROP_NETIORM_POLICY_OVERRIDE, new String[] {PROP_PORT_GROUP_NAME});

         if (rs == null) {
            result = createGeneralErrorValidationResult(checkName);
         }
         else if (rs.error != null) {
            _logger.error("Could not retrieve port groups that allow network I/O control override",
                  rs.error);

            result = createGeneralErrorValidationResult(checkName);
         }
         else {
            // check is there anything in the results
            if (ArrayUtil.isNullOrEmpty(rs.items)) {
               // Even with no overridable port groups, standalone or conflict ports still produce
               // a warning. A null or empty key array counts as none.
               String[] portKeys =
                     DvsUtil.retrieveStandaloneAndConflictPortKeys(dvsRef);

               if (portKeys != null && portKeys.length != 0) {
                  // the check succeeded with a warning
                  result = createCheckResult(
                        ValidationResultType.warning,
                        checkName,
                        I18nUtil.text("resControl.upgrade.check.pgOverrides.warn.standalonePorts"),
                        null);
               }
               else {
                  // the check passed
                  result = createCheckResult(
                        ValidationResultType.pass,
                        checkName,
                        I18nUtil.text("resControl.upgrade.check.pgOverrides.pass"),
                        null);
               }
            }
            else {
               // convert the result set to a map
               Map<Object, Map<String, Object>> results = Util.resultSetToMap(rs);

               // collect the names of the port groups that allow override
               List<String> overrideAllowedPgList = new ArrayList<String>();
               // One name per port group in the map. A missing name property adds a null entry.
               for (Map<String, Object> pgProps : results.values()) {
                  String name =
                     (String)pgProps.get(PROP_PORT_GROUP_NAME);

                  overrideAllowedPgList.add(name);
               }

               assert !overrideAllowedPgList.isEmpty();

               // the check succeeded with a warning
               String[] affectedEntities =
                     overrideAllowedPgList.toArray(
                           new String[overrideAllowedPgList.size()]);

               result = createCheckResult(
                     ValidationResultType.warning,
                     checkName,
                     I18nUtil.text("resControl.upgrade.check.pgOverrides.warn.overrideAllowed"),
                     affectedEntities);
            }
         }
      }
      catch(Exception ex) {
         _logger.error(ex);
         result = createGeneralErrorValidationResult(checkName);
      }

      return result;
   }

   /**
    * Any pool that is not a system pool yields a warning, and the scan stops at the first one. A
    * null pool array passes.
    */
   private ValidationCheckResult validateUserDefinedPools(
         NetworkResourcePool[] pools, boolean markAsFailed) {
      final String checkName = I18nUtil.text("resControl.upgrade.check.userDefinedNrps.name");

      if (markAsFailed) {
         return createGeneralErrorValidationResult(checkName);
      }

      if (pools != null) {
         for (NetworkResourcePool pool : pools) {
            if (!DvsUtil.isSystemNetworkResourcePool(pool.key)) {
               // then there are user defined network resource pools
               return createCheckResult(
                     ValidationResultType.warning,
                     checkName,
                     I18nUtil.text(
                           "resControl.upgrade.check.userDefinedNrps.warn"),
                     null);
            }
         }
      }

      // the check succeeded
      return createCheckResult(
            ValidationResultType.pass,
            checkName,
            I18nUtil.text(
                  "resControl.upgrade.check.userDefinedNrps.pass"),
            null);
   }

   /**
    * A null or empty host list passes. Otherwise the host names become the affected entities of a
    * fail.
    */
   private ValidationCheckResult validateHostConnectionState(
         String[] disconnectedHosts, boolean markAsFailed) {
      final String checkName = I18nUtil.text("resControl.upgrade.check.hostState.name");

      if (markAsFailed) {
         return createGeneralErrorValidationResult(checkName);
      }

      if (ArrayUtil.isNullOrEmpty(disconnectedHosts)) {
         // the check passed
         return createCheckResult(
               ValidationResultType.pass,
               checkName,
               I18nUtil.text("resControl.upgrade.check.hostState.pass"),
               null);
      }
      else {
         // the check failed
         return createCheckResult(
               ValidationResultType.fail,
               checkName,
               I18nUtil.text("resControl.upgrade.check.hostState.error"),
               disconnectedHosts);
      }
   }

   /**
    * Only system pools with a CoS tag count here, and their names are listed in a warning.
    * User-defined pools are ignored. A null pool array passes.
    */
   private ValidationCheckResult validateCosTags(NetworkResourcePool[] pools,
                                                 boolean markAsFailed) {
      final String checkName = I18nUtil.text("resControl.upgrade.check.cosTag.name");

      if (markAsFailed) {
         return createGeneralErrorValidationResult(checkName);
      }


      // An empty pool array, or one with no tagged system pool, falls through to pass.
      if (pools != null) {
         List<String> cosTagResourcePoolList = new ArrayList<String>();

         for (NetworkResourcePool pool : pools) {
            // check whether a cos tag is specified
            if (DvsUtil.isSystemNetworkResourcePool(pool.key) &&
                DvsUtil.isCosTagSpecified(pool)) {

               cosTagResourcePoolList.add(pool.name);
            }
         }

         if (!cosTagResourcePoolList.isEmpty()) {
            // the check succeeded with a warning
            String[] affectedEntities =
                  cosTagResourcePoolList.toArray(
                        new String[cosTagResourcePoolList.size()]);

            return createCheckResult(
                  ValidationResultType.warning,
                  checkName,
                  I18nUtil.text(
                        "resControl.upgrade.check.cosTag.warn"),
                  affectedEntities);
         }
      }

      // the check succeeded
      return createCheckResult(
            ValidationResultType.pass,
            checkName,
            I18nUtil.text(
                  "resControl.upgrade.check.cosTag.pass"),
            null);
   }

   /**
    * Returns one name PropertyValue per port group, in result order. An empty result gives an
    * empty array. Any malformed item throws, so a partial list is never returned.
    */
   private PropertyValue[] retrievePoolAssociatedPortGroups(ManagedObjectReference dvsRef)
         throws Exception {
      // create the constraint for retrieving DistributedVirtualPortGroups that are
      // associated with NetworkResourcePools
      Constraint constraint = DvsUtil.createPortGroupsWithNrpConstraint(dvsRef);

      QuerySpec query =
            QueryUtil.buildQuerySpec(constraint, new String[] {PROP_PORT_GROUP_NAME});

      // retrieve the port groups associated with NRPs
      ResultSet rs = QueryUtil.getData(_dataService, query);


      // A missing result set or missing item array is treated as a failure, unlike an empty item
      // array.
      if (rs == null || rs.items == null) {
         throw new Exception("Could not retrieve port groups that have associated NRPs");
      }

      PropertyValue[] pvs = new PropertyValue[rs.items.length];

      for (int i = 0; i < rs.items.length; i++) {
         // Each item must carry exactly the single requested name property.
         if (rs.items[i].properties == null || rs.items[i].properties.length != 1) {
            throw new Exception("Could not retrieve port groups that have associated NRPs");
         }
         else {
            pvs[i] = rs.items[i].properties[0];
         }
      }

      return pvs;
   }

   /**
    * Returns the names of member hosts whose connection state is anything other than connected.
    * The array is empty, never null, when there are none.
    */
   private String[] retrieveDisconnectedHosts(ManagedObjectReference dvsRef)
         throws Exception {

      // full query for fetching all hosts that are part of the DVS
      // that are also disconnected

      // relationship constraint between DVS and hosts
      Constraint dvsHostConstraint =
         QueryUtil.createConstraintForRelationship(
               dvsRef,
               RELATION_HOST,
               HostSystem.class.getSimpleName());

      // property constraint against hosts that are disconnected
      Constraint hostConnectionPropConstraint =
            QueryUtil.createPropertyConstraint(
                  HostSystem.class.getSimpleName(),
                  PROP_HOST_CONNECTION_STATE,
                  Comparator.NOT_EQUALS,
                  HostSystem.ConnectionState.connected.name());

      // combine the constraints
      Constraint hostConstraint =
            QueryUtil.combineIntoSingleConstraint(
                  new Constraint[] {dvsHostConstraint, hostConnectionPropConstraint},
                  Conjoiner.AND);

      QuerySpec hostSpec =
            QueryUtil.buildQuerySpec(hostConstraint, new String[] {PROP_HOST_NAME});

      // execute the query
      ResultSet hostResults = QueryUtil.getData(_dataService, hostSpec);
      Util.validateResultSet("query-host-props", hostResults);

      // get back the results
      List<String> hostNames = new ArrayList<String>();
      if (hostResults.items != null) {

         for (ResultItem ri : hostResults.items) {
            // Malformed items are skipped silently here, whereas retrievePoolAssociatedPortGroups
            // throws on them.
            if (ri.properties != null && ri.properties.length == 1 &&
                PROP_HOST_NAME.equals(ri.properties[0].propertyName)) {

               hostNames.add((String)ri.properties[0].value);
            }
         }
      }

      return hostNames.toArray(new String[hostNames.size()]);
   }
}
