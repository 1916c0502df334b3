package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.data.query.commands.Property;
import com.vmware.vise.data.query.commands.Relationship;
import com.vmware.vise.data.query.type;

/**
 * The data of a host, and of its cluster, that the validation of entering standby mode reads.
 */
@type("HostSystem")
public class EnterStandbyQueryObject extends DataModel {

   @Property(name = "name")
   public String hostName;

   @Property(name = "vm")
   public ManagedObjectReference[] vms;

   /**
    * The number of the host's powered-on virtual machines (the length of the host's
    * poweredOnVMs, which a standalone host's provider counts).
    */
   @Property(name = "poweredOnVMs._length")
   public Integer hostVmsPoweredOn;

   /**
    * The host's cluster; null for a standalone host.
    */
   @Property(name = "cluster")
   public Object clusterEntity;

   @Relationship(name = "cluster")
   @Property(name = "name")
   public String clusterName;

   @Relationship(name = "cluster")
   @Property(name = "configurationEx.dasConfig.enabled")
   public Boolean clusterHaEnabled;

   @Relationship(name = "cluster")
   @Property(name = "configurationEx.dasConfig.admissionControlPolicy.failoverLevel")
   public Integer clusterConfiguredFailoverLevel;

   @Relationship(name = "cluster")
   @Property(name = "summary.admissionControlInfo.currentFailoverLevel")
   public Integer clusterCurrentFailoverLevel;

   @Relationship(name = "cluster")
   @Property(name = "configurationEx.drsConfig.enabled")
   public Boolean clusterDrsEnabled;

   @Relationship(name = "cluster")
   @Property(name = "summary.numEffectiveHosts")
   public Integer clusterNumberOfEffectiveHosts;

   /**
    * How many of the hosts being validated belong to the same cluster; set by the validation.
    */
   public Integer clusterHostsEnteringStandby;
}
