/*
 * Binds one cluster's DRS and DPM configuration, its summary balance and score figures, and its
 * recommendation and fault arrays as a query result. The two arrays are transient, so Java
 * serialization leaves them out, and the class exposes them only as counts through its getters.
 * The migration threshold is derived from the vMotion rate by DrsUtil.
 */
package com.vmware.vsphere.client.clusterui.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.cluster.DpmConfigInfo;
import com.vmware.vim.binding.vim.cluster.DrsConfigInfo;
import com.vmware.vim.binding.vim.cluster.DrsFaults;
import com.vmware.vim.binding.vim.cluster.Recommendation;
import com.vmware.vsphere.client.clusterui.util.DrsUtil;

import org.apache.commons.lang3.ArrayUtils;

@QueryBinding(value = "ClusterComputeResource")
public class ClusterDrsPortletData extends IdentifiableQueryBinding {
   @Property("ClusterComputeResource/configurationEx/drsConfig/enabled")
   public boolean drsEnabled;

   @Property("ClusterComputeResource/configurationEx/drsConfig/defaultVmBehavior")
   public DrsConfigInfo.DrsBehavior defaultVmBehavior;

   @Property("ClusterComputeResource/configurationEx/drsConfig/scaleDescendantsShares")
   public String clusterScaleDescendantsShares;

   @Property("ClusterComputeResource/configurationEx/drsConfig/vmotionRate")
   public int migrationRate;

   @Property("ClusterComputeResource/configurationEx/dpmConfigInfo/enabled")
   public boolean dpmEnabled;

   @Property("ClusterComputeResource/configurationEx/dpmConfigInfo/defaultDpmBehavior")
   public DpmConfigInfo.DpmBehavior defaultDpmBehavior;

   @Property("ClusterComputeResource/recommendation")
   protected transient Recommendation[] recommendations;

   @Property("ClusterComputeResource/drsFault")
   transient DrsFaults[] faults;

   @Property("ClusterComputeResource/summary/currentBalance")
   public int currentBalance;

   @Property("ClusterComputeResource/summary/targetBalance")
   public int targetBalance;

   @Property("ClusterComputeResource/summary/drsScore")
   public int drsScore;

   /**
    * One VM count per score bucket, as the summary reports it.
    */
   @Property("ClusterComputeResource/summary/numVmsPerDrsScoreBucket")
   public int[] numVmsPerDrsScoreBucket;

   /**
    * Converts the stored vmotionRate through DrsUtil instead of exposing the raw rate; the mapping
    * itself lives there.
    */
   public int getMigrationThreshold() {
      return DrsUtil.getDrsVMotionMigrationThreshold(migrationRate);
   }

   public int getRecommendationsCount() {
      // Null and empty arrays both count as zero, so the count can be read even when the property
      // is unset.
      return ArrayUtils.isEmpty(recommendations) ? 0 : recommendations.length;
   }

   public int getFaultsCount() {
      return ArrayUtils.isEmpty(faults) ? 0 : faults.length;
   }
}
