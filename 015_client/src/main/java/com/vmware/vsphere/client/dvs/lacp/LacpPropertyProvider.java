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
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vsphere.client.dvs.featureupgrade.ValidationCheckResult;
import com.vmware.vsphere.client.networking.util.I18nUtil;

public class LacpPropertyProvider implements PropertyProviderBean {
   private DataService _dataService; 
   
   private final LacpUpgradePrerequisitesValidator _upgradeValidator;

   /**
    * A LAG proposed for upgrade always hashes on source IP, whatever the switch used before.
    */
   private static final String LOAD_BALANCE_MODE_DEFAULT =
         VmwareDistributedVirtualSwitch.LacpLoadBalanceAlgorithm.srcIp.name();
   /**
    * Counts uplink names only when the uplink policy is DVSNameArrayUplinkPortPolicy. A null
    * result makes getUpgradeLag return null.
    */
   private static final String PROP_NUMBER_OF_UPLINKS =
         "config.uplinkPortPolicy[@type='DVSNameArrayUplinkPortPolicy'].uplinkPortName._length"; //$NON-NLS-1$
   
   private static final String PROP_LACP_POLICY_ENABLE = "lacpV1Enabled"; //$NON-NLS-1$
   
   private static final String PROP_LACP_POLICY_MODE =
         "config.defaultPortConfig[@type='VMwareDVSPortSetting'].lacpPolicy.mode.value"; //$NON-NLS-1$
   
   /**
    * Initializes a new instance of LacpPropertyProvider.
    * @param dataService A data service to query for DVS objects.
    * @param upgradeValidator Instance prerequisites validator.
    */
   public LacpPropertyProvider(
         DataService dataService,
         LacpUpgradePrerequisitesValidator upgradeValidator) {
      // Only the validator is checked. dataService is stored as given.
      if (upgradeValidator == null) {
         throw new IllegalArgumentException("Parameter 'upgradeValidator' is required."); //$NON-NLS-1$
      }
       
      this._dataService = dataService;
      this._upgradeValidator = upgradeValidator;
   }
   
   /**
    * Collects a list of LACP prerequisites to be validated before LACP instance 
    * migration operation.
    * @param dvsRef - A managed object ID.
    * @return List of validation results.
    * @throws Exception
    */
   @type("VmwareDistributedVirtualSwitch")
   public ValidationCheckResult[] getLacpUpgradePrerequisites(ManagedObjectReference dvsRef) 
         throws Exception {
      return this._upgradeValidator.validatePrerequisites(dvsRef);
   }
   
   /**
    * Retrieves LACP instance configuration to be used as single LAG exist.
    * The instance configuration is returned only if LACP is configured on DVS.
    * @param dvsRef - A managed object ID.
    * @return Instance configuration, if LACP is configured, otherwise null.
    * @throws Exception
    */
   @type("VmwareDistributedVirtualSwitch")
   public VmwareDistributedVirtualSwitch.LacpGroupConfig getUpgradeLag(ManagedObjectReference dvsRef)
         throws Exception {
      // Get LACP configuration
      final String mode = this.findExistingLacpMode(dvsRef);
      // No single LACP-enabled uplink portgroup with a readable mode means there is no LAG to
      // propose.
      if (mode== null) {
         return null;
      }
      
      // Get number of uplinks
      final Integer numberOfUplinks = (Integer) QueryUtil.getProperty(
            this._dataService, 
            dvsRef,  
            PROP_NUMBER_OF_UPLINKS);
      if (numberOfUplinks == null) {
         return null;
      }
      
      // The LAG is sized to the switch's current uplink count (4 uplinks give a LAG of 4). Key,
      // uplink names and VLAN spec are left unset.
      final VmwareDistributedVirtualSwitch.LacpGroupConfig lag =
            new VmwareDistributedVirtualSwitch.LacpGroupConfig(
                  null, // key
                  I18nUtil.text("lacp.upgrade.defaultLagName"), // name
                  mode,
                  numberOfUplinks, 
                  LOAD_BALANCE_MODE_DEFAULT,
                  new VmwareDistributedVirtualSwitch.LagVlanConfig(),
                  new VmwareDistributedVirtualSwitch.LagIpfixConfig(),
                  null, // UplinksNames
                  null); // VlanSpec
      return lag;
   }
   
   /**
    * Check if LACP is enabled on DVS
    * @param dvsRef - A managed object ID.
    * @return true if on of uplink portgroups is configured to support LACP, otherwise false.
    * @throws Exception
    */
   @type("VmwareDistributedVirtualSwitch")
   public Boolean getIsLacpConfigured(ManagedObjectReference dvsRef) throws Exception {
      return this._upgradeValidator.validateLacpEnabled(dvsRef);
   }
   
   /**
    * Returns supported LACP mode from LACP enabled uplink portgroup.
    * @param dvsRef - A managed object ID.
    * @return Supported LACP mode or null if LACP is not configured.
    * @throws Exception
    */
   private String findExistingLacpMode(ManagedObjectReference dvsRef) throws Exception {
      // Create filtering constraint by enabled LACP
      final PropertyConstraint lacpEnabledConstraint =
            QueryUtil.createPropertyConstraint(
                  DistributedVirtualPortgroup.class.getSimpleName(), 
                  PROP_LACP_POLICY_ENABLE, 
                  Comparator.EQUALS, 
                  "true"); //$NON-NLS-1$
      
      // Create relation between wanted uplink portgroups and their DVS.
      final ObjectIdentityConstraint dvsConstraint = QueryUtil.createObjectIdentityConstraint(dvsRef);
      // Limits the search to the uplink portgroups of this one switch.
      final RelationalConstraint dvsToPgConstraint =  
            QueryUtil.createRelationalConstraint("uplinkPortgroup", //$NON-NLS-1$
                  dvsConstraint, 
                  true, 
                  DistributedVirtualPortgroup.class.getSimpleName());

      // Combine constraints in one.
      final Constraint constraint = QueryUtil.combineIntoSingleConstraint(
            new Constraint[] {dvsToPgConstraint, lacpEnabledConstraint}, 
            Conjoiner.AND);

      // Build query from constraints
      final QuerySpec uplinkPgQuery = QueryUtil.buildQuerySpec(constraint,
            new String[] { PROP_LACP_POLICY_MODE });
      
      ResultSet rsLacpData = QueryUtil.getData(this._dataService, uplinkPgQuery);
      // Exactly one LACP-enabled uplink portgroup is required. Zero or several return null rather
      // than picking one mode among them.
      if (rsLacpData != null && rsLacpData.items != null
            && rsLacpData.items.length == 1) {
         ResultItem props = rsLacpData.items[0];
         // The mode must come back as the single requested property and as a String. Any other
         // shape yields null.
         if (props != null && props.properties != null 
               && props.properties.length == 1
               && props.properties[0] != null
               && props.properties[0].value instanceof String) {
            return (String) props.properties[0].value;
         }
         return null;
      }
      return null;
   }
}
