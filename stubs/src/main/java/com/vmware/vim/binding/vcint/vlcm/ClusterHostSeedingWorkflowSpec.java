// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vcint.vlcm;

import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.cluster.ConfigSpecEx;
import com.vmware.vim.binding.vim.host.ConnectSpec;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ClusterHostSeedingWorkflowSpec extends DataObject {
   public ClusterHostSeedingWorkflowSpec.HostsSeedSpec hostsSeedSpec;
   public ClusterHostSeedingWorkflowSpec.ClusterSpec clusterSpec;
   public ClusterHostSeedingWorkflowSpec.AddHostsSpec addHostsSpec;

   public ClusterHostSeedingWorkflowSpec() {
   }

   public ClusterHostSeedingWorkflowSpec(ClusterHostSeedingWorkflowSpec.HostsSeedSpec hostsSeedSpec, ClusterHostSeedingWorkflowSpec.ClusterSpec clusterSpec, ClusterHostSeedingWorkflowSpec.AddHostsSpec addHostsSpec) {
      this.hostsSeedSpec = hostsSeedSpec;
      this.clusterSpec = clusterSpec;
      this.addHostsSpec = addHostsSpec;
   }
   public static class AddHostsSpec extends DataObject {
      public Folder.NewHostSpec[] newHosts;
      public ManagedObjectReference[] existingHosts;
      public String deploymentType;

      public AddHostsSpec() {
      }

      public AddHostsSpec(Folder.NewHostSpec[] newHosts, ManagedObjectReference[] existingHosts, String deploymentType) {
         this.newHosts = newHosts;
         this.existingHosts = existingHosts;
         this.deploymentType = deploymentType;
      }
   }
   public static class ClusterSpec extends DataObject {
      public ClusterHostSeedingWorkflowSpec.ClusterSpec.ManagementSpec managementSpec;
      public ClusterHostSeedingWorkflowSpec.ClusterSpec.CreateSpec createSpec;
      public void setManagementSpec(ClusterHostSeedingWorkflowSpec.ClusterSpec.ManagementSpec managementSpec) {
         this.managementSpec = managementSpec;
      }
      public ClusterHostSeedingWorkflowSpec.ClusterSpec.CreateSpec getCreateSpec() {
         return createSpec;
      }
      public static class CreateSpec extends DataObject {
         public String name;
         public ConfigSpecEx spec;
         public ManagedObjectReference hostFolder;
      }
      public static class ManagementSpec extends DataObject {
         public ManagedObjectReference cluster;

         public ManagementSpec() {
         }

         public ManagementSpec(ManagedObjectReference cluster) {
            this.cluster = cluster;
         }
      }
   }
   public static class HostsSeedSpec extends DataObject {
      public ClusterHostSeedingWorkflowSpec.HostsSeedSpec.SingleHostSpec singleHostSpec;

      public HostsSeedSpec() {
      }

      public HostsSeedSpec(ClusterHostSeedingWorkflowSpec.HostsSeedSpec.SingleHostSpec singleHostSpec) {
         this.singleHostSpec = singleHostSpec;
      }
      public static class SingleHostSpec extends DataObject {
         public ConnectSpec newHostCnxSpec;
         public ManagedObjectReference existingHost;
         public void setNewHostCnxSpec(ConnectSpec newHostCnxSpec) {
            this.newHostCnxSpec = newHostCnxSpec;
         }
         public void setExistingHost(ManagedObjectReference existingHost) {
            this.existingHost = existingHost;
         }
      }
   }
}
