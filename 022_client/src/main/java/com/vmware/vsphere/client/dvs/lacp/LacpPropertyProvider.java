/*
 * Computes LACP-related properties of a distributed switch for the data service through a
 * property-provider bean. Two of the three properties, the upgrade prerequisite results and the
 * "LACP configured" flag, are delegated to the validator passed to the constructor. The upgrade
 * LAG is assembled here from two data-service reads: the LACP mode of the switch's single
 * LACP-enabled uplink port group, and the number of uplink names in the switch's uplink port
 * policy. If either read yields nothing usable, the property is null rather than a partly filled
 * LAG.
 */
package com.vmware.vsphere.client.dvs.lacp;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vsphere.client.dvs.api.featureupgrade.ValidationCheckResult;
import com.vmware.vsphere.client.networking.util.I18nUtil;

/**
 * Common implementation for retrieving LACP related properties of
 * VmwareDistributedVirtualSwitch instances.
 */
public class LacpPropertyProvider implements PropertyProviderBean {
   /**
    * name() gives the enum constant's own name as a string, which is the form the LAG config
    * expects for its algorithm field.
    */
   private static final String LOAD_BALANCE_MODE_DEFAULT =
      VmwareDistributedVirtualSwitch.LacpLoadBalanceAlgorithm.srcIp.name();

   /**
    * The _length suffix asks the data service for the array length of the uplink names, not the
    * names themselves.
    */
   private static final String PROP_NUMBER_OF_UPLINKS =
      "config.uplinkPortPolicy[@type='DVSNameArrayUplinkPortPolicy']"
      + ".uplinkPortName._length";

   /**
    * Compared against the literal string "true" in the port group property constraint below.
    */
   private static final String PROP_LACP_POLICY_ENABLE = "lacpV1Enabled";
   private static final String PROP_LACP_POLICY_MODE =
      "config.defaultPortConfig[@type='VMwareDVSPortSetting'].lacpPolicy.mode."
         + "value";

   /**
    * Not checked for null in the constructor, unlike the validator.
    */
   private DataService _dataService;
   private final LacpUpgradePrerequisitesValidator _upgradeValidator;

   @type("VmwareDistributedVirtualSwitch")
   public ValidationCheckResult[] getLacpUpgradePrerequisites(
      final ManagedObjectReference dvsRef) throws Exception {
      return _upgradeValidator.validatePrerequisites(dvsRef);
   }

   /**
    * Get the value for virtual switch upgrade lag.
    *
    * @param dvsRef
    *           - ManagedObjectReference of VmwareDistributedVirtualSwitch which is
    *           about to be upgraded.
    * @return a LacpGroupConfig instance representing a one and only upgrade LAG,
    *         or null if it cannot be determined.
    * @throws Exception
    */
   @type("VmwareDistributedVirtualSwitch")
   public VmwareDistributedVirtualSwitch.LacpGroupConfig getUpgradeLag(
      final ManagedObjectReference dvsRef)
      throws Exception {
      String mode = findExistingLacpMode(dvsRef);
      if (mode == null) {
         return null;
      }

      // The count of uplink names becomes the LAG's uplink count, so a switch with 4 uplink names
      // yields a LAG with 4 uplinks.
      Integer numberOfUplinks =
         (Integer) QueryUtil.getProperty(_dataService, dvsRef,
            PROP_NUMBER_OF_UPLINKS);
      if (numberOfUplinks == null) {
         return null;
      }

      // The key is left null, the name comes from a localized default, and the mode is copied from
      // the existing uplink port group, so the LAG mirrors the legacy setup.
      VmwareDistributedVirtualSwitch.LacpGroupConfig lag =
         new VmwareDistributedVirtualSwitch.LacpGroupConfig(null,
         I18nUtil.text("lacp.upgrade.defaultLagName"),
         mode, // mode
         numberOfUplinks, // uplinks
         LOAD_BALANCE_MODE_DEFAULT, // algorithm
         new VmwareDistributedVirtualSwitch.LagVlanConfig(), // vlan
         new VmwareDistributedVirtualSwitch.LagIpfixConfig(), // ipfix
         null,
         null,
         null);
      return lag;
   }

   /**
    * Get a property indicating if LACP is already configured for the switch.
    */
   @type("VmwareDistributedVirtualSwitch")
   public Boolean getIsLacpConfigured(
      final ManagedObjectReference dvsRef) throws Exception {
      return _upgradeValidator.validateLacpEnabled(dvsRef);
   }

   /**
    * Returns the legacy LACP mode only when exactly one uplink port group of the switch has LACP
    * enabled and reports a string mode; every other outcome is null.
    */
   private String findExistingLacpMode(final ManagedObjectReference dvsRef)
      throws Exception {
      PropertyConstraint lacpEnabledConstraint =
         QueryUtil.createPropertyConstraint(
            DistributedVirtualPortgroup.class.getSimpleName(),
            PROP_LACP_POLICY_ENABLE, Comparator.EQUALS, "true");

      ObjectIdentityConstraint dvsConstraint =
         QueryUtil.createObjectIdentityConstraint(dvsRef);

      // Limits the query to port groups reached from this switch through its uplinkPortgroup
      // relation.
      RelationalConstraint dvsToPgConstraint =
         QueryUtil.createRelationalConstraint("uplinkPortgroup", dvsConstraint,
            true, DistributedVirtualPortgroup.class.getSimpleName());

      // AND-ing keeps only uplink port groups whose lacpV1Enabled flag is true.
      Constraint constraint =
         QueryUtil.combineIntoSingleConstraint(new Constraint[] {
            dvsToPgConstraint, lacpEnabledConstraint }, Conjoiner.AND);

      QuerySpec uplinkPgQuery =
         QueryUtil.buildQuerySpec(constraint,
            new String[] { PROP_LACP_POLICY_MODE });

      ResultSet rsLacpData = QueryUtil.getData(_dataService, uplinkPgQuery);
      // No match or several matches both give null, e.g. two LACP uplink port groups mean no
      // single mode to copy.
      if (rsLacpData == null || rsLacpData.items == null
         || rsLacpData.items.length != 1) {
         // We expect one result - the single LACP uplink on this VDS
         return null;
      }

      ResultItem props = rsLacpData.items[0];
      // Only one property was requested, so any other count, a missing entry or a non-string value
      // means the mode cannot be read.
      if (props == null || props.properties == null
         || props.properties.length != 1 || props.properties[0] == null
         || !(props.properties[0].value instanceof String)) {
         return null;
      }

      return (String) props.properties[0].value;
   }

   public LacpPropertyProvider(final DataService dataService,
      final LacpUpgradePrerequisitesValidator upgradeValidator) {
      // Only the validator is required here; a null data service is accepted.
      if (upgradeValidator == null) {
         throw new IllegalArgumentException(
            "Parameter 'upgradeValidator' is required.");
      }
      _dataService = dataService;
      _upgradeValidator = upgradeValidator;
   }
}
