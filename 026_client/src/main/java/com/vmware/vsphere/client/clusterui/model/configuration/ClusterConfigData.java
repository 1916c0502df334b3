/*
 * Pulls a cluster's name, location references, DRS, HA and vSAN flags, and related settings
 * through the data service. The parent folder and grandparent datacenter names are resolved
 * through relationships. The getters then pick a location and convert the raw vMotion rate into a
 * threshold, so they depend on those relationship fields being filled by the query.
 */
package com.vmware.vsphere.client.clusterui.model.configuration;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.cluster.DrsConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.clusterui.util.DrsUtil;

/**
 * ClusterConfigData is a query binding data object with all needed properties
 * available for the cluster using VC data service.
 */
@QueryBinding("ClusterComputeResource")
public class ClusterConfigData {
   @Property("ClusterComputeResource/name")
   public String clusterName;

   @Property(value = "ClusterComputeResource/parent")
   public ManagedObjectReference parent;

   /**
    * Marked transient, so it is left out of Java serialization; it is read only by getLocation.
    */
   @Property(value = "ClusterComputeResource/grandparentDc")
   public transient ManagedObjectReference datacenter;

   @Relationship("ClusterComputeResource/parent")
   @Property("Folder/name")
   public transient String parentFolderName;

   @Relationship("ClusterComputeResource/grandparentDc")
   @Property("Datacenter/name")
   public transient String grandparentDcName;

   @Property("ClusterComputeResource/configurationEx/drsConfig/enabled")
   public boolean drsEnabled;

   @Property("ClusterComputeResource/configurationEx/dasConfig/enabled")
   public boolean haEnabled;

   @Property("ClusterComputeResource/configurationEx/vsanConfigInfo/enabled")
   public boolean vsanEnabled;

   @Property("ClusterComputeResource/configurationEx/vsanConfigInfo/vsanEsaEnabled")
   public boolean vsanMaxEnabled;

   @Property("ClusterComputeResource/configurationEx/drsConfig/defaultVmBehavior")
   public DrsConfigInfo.DrsBehavior defaultDrsBehavior;

   @Property("ClusterComputeResource/configurationEx/drsConfig/vmotionRate")
   public transient int migrationRate;

   @Property("ClusterComputeResource/configurationEx/dasConfig/admissionControlEnabled")
   public boolean admissionControlEnabled;

   @Property("ClusterComputeResource/configurationEx/dasConfig/hostMonitoring")
   public String hostMonitoring;

   @Property("ClusterComputeResource/configurationEx/dasConfig/vmMonitoring")
   public String vmMonitoring;

   @Property("ClusterComputeResource/lifecycleManaged")
   public boolean lifecycleManaged;

   @Property("ClusterComputeResource/wcpEnabled")
   public boolean wcpEnabled;

   @Property("ClusterComputeResource/rps/length")
   public int rpCount;

   /**
    * Returns the datacenter whenever its name resolved and otherwise falls back to the parent
    * reference. For example, a cluster with no grandparent datacenter name yields its parent
    * folder reference.
    */
   public ManagedObjectReference getLocation() {
      return grandparentDcName != null ? datacenter : parent;
   }

   /**
    * Uses the same null test as getLocation, so the returned name matches the reference that
    * getLocation picks.
    */
   public String getLocationName() {
      return grandparentDcName != null ? grandparentDcName : parentFolderName;
   }

   /**
    * Converts the raw vmotionRate through DrsUtil, which holds the mapping.
    */
   public int getMigrationThreshold() {
      return DrsUtil.getDrsVMotionMigrationThreshold(migrationRate);
   }
}
