/*
 * Query binding that reads a cluster's DRS, DPM and proactive DRS settings plus per-host
 * overcommitment data, and derives display values from them. The option getters look up entries of
 * the DRS advanced option array through getOptionValue, which matches keys after trimming them and
 * returns the raw value. Each option getter parses that value as an integer and maps a missing or
 * non-numeric value to a fallback of 0 or false. getMaxCpuOvercommitmentValue folds the nested
 * host records into a single maximum.
 */
package com.vmware.vsphere.client.clusterui.model.services;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.cluster.DpmConfigInfo;
import com.vmware.vim.binding.vim.cluster.DrsConfigInfo;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vsphere.client.clusterui.model.configuration.HostMaxOvercommitmentData;
import com.vmware.vsphere.client.clusterui.util.DrsUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@QueryBinding("ClusterComputeResource")
public class DrsConfigData extends IdentifiableQueryBinding {
   private static final Log _logger = LogFactory.getLog(DrsConfigData.class);

   /**
    * Even VM distribution counts as on only when its option equals
    * VM_EVEN_DISTRIBUTION_OPTION_VALUE.
    */
   public static final String VM_EVEN_DISTRIBUTION_OPTION = "TryBalanceVmsPerHost";
   public static final int VM_EVEN_DISTRIBUTION_OPTION_VALUE = 1;
   public static final String CONSUMED_MEMORY_OPTION = "PercentIdleMBInMemDemand";
   public static final String CPU_OVERCOMMITMENT_OPTION = "MaxVcpusPerCore";

   /**
    * One nested record per host of the cluster, loaded through the host relationship.
    */
   @NestedQueryBinding
   @Relationship("ClusterComputeResource/host")
   public transient HostMaxOvercommitmentData[] hostMaxOvercommitmentData;

   @Property("ClusterComputeResource/configurationEx/drsConfig/enabled")
   public boolean drsEnabled;
   @Property("ClusterComputeResource/configurationEx/drsConfig/defaultVmBehavior")
   public DrsConfigInfo.DrsBehavior defaultDrsBehavior;
   @Property("ClusterComputeResource/configurationEx/drsConfig/vmotionRate")
   public int migrationRate;
   @Property("ClusterComputeResource/configurationEx/drsConfig/enableVmBehaviorOverrides")
   public boolean vmAutomationEnabled;
   @Property("ClusterComputeResource/configurationEx/dpmConfigInfo/enabled")
   public Boolean dpmEnabled;
   @Property("ClusterComputeResource/configurationEx/dpmConfigInfo/defaultDpmBehavior")
   public DpmConfigInfo.DpmBehavior defaultDpmBehavior;
   @Property("ClusterComputeResource/configurationEx/dpmConfigInfo/hostPowerActionRate")
   public int dpmRate;
   @Property("ClusterComputeResource/configurationEx/drsConfig/option")
   public OptionValue[] advancedOptions;
   @Property("ClusterComputeResource/configurationEx/proactiveDrsConfig/enabled")
   public boolean proactiveDrsEnabled;
   @Property("ClusterComputeResource/scheduledTasksCount")
   public long scheduledTasksCount;
   @Property("ClusterComputeResource/drsMemoryMetricConfigurable")
   public Boolean drsMemoryMetricConfigurable;

   @Property("ClusterComputeResource/configurationEx/drsConfig/scaleDescendantsShares")
   public String clusterScaleDescendantsShares;

   public int getMigrationThreshold() {
      return DrsUtil.getDrsVMotionMigrationThreshold(migrationRate);
   }

   /**
    * Returns the largest maxHostSupportedVcpus across the hosts, e.g. 32, 64 and 48 give 64;
    * returns null when there are no host records, so callers must handle that.
    */
   public Integer getMaxCpuOvercommitmentValue() {
      if (hostMaxOvercommitmentData != null && hostMaxOvercommitmentData.length > 0) {
         int maxValue = hostMaxOvercommitmentData[0].maxHostSupportedVcpus;

         for (int i = 1; i < hostMaxOvercommitmentData.length; i++) {
            if (hostMaxOvercommitmentData[i].maxHostSupportedVcpus > maxValue) {
               maxValue = hostMaxOvercommitmentData[i].maxHostSupportedVcpus;
            }
         }

         return maxValue;
      } else {
         return null;
      }
   }

   /**
    * An absent option returns 0 without a warning; a value that does not parse, such as "abc",
    * also returns 0 but is logged.
    */
   public int getCpuOverCommitmentPercent() {
      Object val = getOptionValue(CPU_OVERCOMMITMENT_OPTION);

      int result = 0;
      if (val != null) {
         try {
            result = Integer.valueOf((String) val);
         } catch (NumberFormatException e) {
            _logger.warn("MaxVcpusPerCore is not a number, returning 0.");
         }
      }

      return result;
   }

   public boolean getEvenDistributionEnabled() {
      Object val = getOptionValue(VM_EVEN_DISTRIBUTION_OPTION);

      // An absent option reaches Integer.valueOf as null, which throws NumberFormatException, so a
      // missing option also ends in the warning and false.
      try {
         Integer evenDistribution = Integer.valueOf((String) val);
         // Only the exact value 1 enables even distribution; "2" parses but still returns false.
         return evenDistribution == VM_EVEN_DISTRIBUTION_OPTION_VALUE;
      } catch (NumberFormatException e) {
         _logger.warn("TryBalanceVmsPerHost is not a number.");
         return false;
      }
   }

   public boolean getAllConsumedMemoryMetricEnabled() {
      Object val = getOptionValue(CONSUMED_MEMORY_OPTION);

      try {
         Integer allConsumedMemoryMetric = Integer.valueOf((String) val);
         // Any positive value enables the metric, e.g. "100" gives true while "0" or "-5" give
         // false; a missing option is handled like a non-number.
         return allConsumedMemoryMetric > 0;
      } catch (NumberFormatException e) {
         _logger.warn("PercentIdleMBInMemDemand is not a number.");
         return false;
      }
   }

   /**
    * True only when the option is present and parses as an integer; the parsed value is discarded,
    * so "0" still gives true.
    */
   public boolean getCpuOverCommitment() {
      Object val = getOptionValue(CPU_OVERCOMMITMENT_OPTION);
      try {
         Integer.valueOf((String) val);
         return true;
      } catch (NumberFormatException e) {
         _logger.warn("MaxVcpusPerCore is not a number.");
         return false;
      }
   }

   /**
    * Linear search returning the value of the first option whose trimmed key equals key; null for
    * an empty key, no options or no match.
    */
   private Object getOptionValue(String key) {
      if (StringUtils.isEmpty(key) || ArrayUtils.isEmpty(advancedOptions)) {
         return null;
      }

      for (OptionValue pair : advancedOptions) {
         // Only the stored key is trimmed, so a stored " MaxVcpusPerCore " matches, but the lookup
         // key must already be exact.
         String optionKey = pair.key.trim();
         if (optionKey.equals(key)) {
            return pair.value;
         }
      }

      return null;
   }
}
