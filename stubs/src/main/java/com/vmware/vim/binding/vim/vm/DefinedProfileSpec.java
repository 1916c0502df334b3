// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;

public class DefinedProfileSpec extends ProfileSpec {
   public String profileId;
   public ReplicationSpec replicationSpec;

   public String getProfileId() {
      return profileId;
   }

   public void setProfileId(String profileId) {
      this.profileId = profileId;
   }

   public ReplicationSpec getReplicationSpec() {
      return replicationSpec;
   }
}
