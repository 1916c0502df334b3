/*
 * Turns off legacy LACP on a distributed switch by reconfiguring the one uplink port group of that
 * switch that still has it enabled. launch asks the data service for the uplink port groups of the
 * switch named in the spec, keeping only those with the legacy flag set, and reads each match's
 * config version. It requires exactly one match, builds a port group ConfigSpec carrying that
 * version with LACP disabled in the default port policy, and returns the Task created by
 * reconfigure.
 */
package com.vmware.vsphere.client.dvs.lacp.commands;

import com.vmware.vim.binding.vim.BoolPolicy;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.UplinkLacpPolicy;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.TaskCommand;
import com.vmware.vsphere.client.dvs.lacp.specs.LacpLegacyConfigRemoveCommandSpec;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.Map;
import java.util.Map.Entry;

/**
 * A command that takes:
 * (1) a reference to a distributed virtual switch (DVS),
 * And removes the LACP v1 configuration from this DVS.
 */
public class LacpLegacyConfigRemoveCommand extends TaskCommand {
   /**
    * Port group property used as the filter; only groups where it equals true are kept.
    */
   private static final String PROP_LEGACY_LACP_ENABLE = "lacpV1Enabled";
   /**
    * Read in the same query and copied into the ConfigSpec, so the reconfigure is tied to the
    * version the query returned.
    */
   private static final String PROP_CONFIG_VERSION = "config.configVersion";

   private final DataService _dataService;

   public LacpLegacyConfigRemoveCommand(final LacpLegacyConfigRemoveCommandSpec spec,
                                        final DataService dataService) {
      setCommandSpec(spec);
      _dataService = dataService;
   }

   @Override
   protected Task launch() throws Exception {
      ManagedObjectReference dvsRef = ((LacpLegacyConfigRemoveCommandSpec)getCommandSpec()).mor;

      /*
       * Get the uplink port groups of this DVS and filter by
       * enabled legacy LACP.
       */
      RelationalConstraint uplinkPgConstraint = QueryUtil.createRelationalConstraint("uplinkPortgroup",
            QueryUtil.createObjectIdentityConstraint(dvsRef),
            true, // go inside the collection of port groups
            DistributedVirtualPortgroup.class.getSimpleName());
      // Combined with the relational constraint by AND, so a port group must both be an uplink
      // group of this switch and have legacy LACP on.
      PropertyConstraint legacyLacpConstraint = QueryUtil.createPropertyConstraint(
            DistributedVirtualPortgroup.class.getSimpleName(), PROP_LEGACY_LACP_ENABLE,
            Comparator.EQUALS,
            true);
      Constraint constraint = QueryUtil.combineIntoSingleConstraint(
            new Constraint[] {uplinkPgConstraint, legacyLacpConstraint}, Conjoiner.AND);
      QuerySpec query = QueryUtil.buildQuerySpec(constraint, new String[] {PROP_CONFIG_VERSION});

      // Query the collection
      Map<Object, Map<String, Object>> rs =
         Util.resultSetToMap(QueryUtil.getData(_dataService, query));
      // A null result map is counted as zero matches, so it reaches the exception below instead of
      // failing on rs.size().
      int lacpUplinkPgCount = (rs == null) ? 0 : rs.size();

      // Filter to exactly one uplink PG
      if (lacpUplinkPgCount != 1) {
         // Zero matches (for example when legacy LACP is already off) and two or more matches both
         // abort here, before any reconfiguration is sent.
         throw new Exception("Unexpected number of LACP-enabled uplink port groups: " +
               Integer.toString(lacpUplinkPgCount));
      }

      // Extract the only port group
      @SuppressWarnings("unchecked")
      Entry<Object, Map<String, Object>> ri = (Entry<Object, Map<String, Object>>)rs.entrySet().iterator().next();
      // Keys of the result map are the port group references themselves, so the key can be used
      // directly to get the managed object.
      ManagedObjectReference uplinkPgRef = (ManagedObjectReference)ri.getKey();

      // Create the ConfigSpec for reconfiguration
      DistributedVirtualPortgroup.ConfigSpec spec = new DistributedVirtualPortgroup.ConfigSpec();
      spec.configVersion = (String)ri.getValue().get(PROP_CONFIG_VERSION);

      // Disable legacy LACP
      VmwarePortConfigPolicy portConfig = new VmwarePortConfigPolicy();
      portConfig.lacpPolicy = new UplinkLacpPolicy();
      // Setting inherited to false makes the port group use the explicit LACP setting below
      // instead of one taken from a higher level.
      portConfig.lacpPolicy.inherited = false;
      portConfig.lacpPolicy.enable = new BoolPolicy(false, false);
      spec.defaultPortConfig = portConfig;

      // Carry out the reconfiguration
      DistributedVirtualPortgroup pg =
         (DistributedVirtualPortgroup)ManagedObjectUtil.getManagedObject(uplinkPgRef);
      // Returns as soon as the server has created the task; waiting for it to finish is left to
      // whoever receives the Task.
      ManagedObjectReference taskRef = pg.reconfigure(spec);
      return (Task)ManagedObjectUtil.getManagedObject(taskRef);
   }
}
