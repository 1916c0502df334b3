// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DataObject;
import java.net.URI;

public class LdapIdentitySourceDetails extends DataObject {
   public String friendlyName;
   public String userBaseDn;
   public String groupBaseDn;
   public URI primaryUrl;
   public URI failoverUrl;
   public int searchTimeoutSeconds;

   public LdapIdentitySourceDetails() {
   }

   public LdapIdentitySourceDetails(String friendlyName, String userBaseDn, String groupBaseDn, URI primaryUrl, URI failoverUrl, int searchTimeoutSeconds) {
      this.friendlyName = friendlyName;
      this.userBaseDn = userBaseDn;
      this.groupBaseDn = groupBaseDn;
      this.primaryUrl = primaryUrl;
      this.failoverUrl = failoverUrl;
      this.searchTimeoutSeconds = searchTimeoutSeconds;
   }
   public String getFriendlyName() {
      return friendlyName;
   }
   public String getUserBaseDn() {
      return userBaseDn;
   }
   public String getGroupBaseDn() {
      return groupBaseDn;
   }
   public int getSearchTimeoutSeconds() {
      return searchTimeoutSeconds;
   }
   public URI getFailoverUrl() {
      return failoverUrl;
   }
   public URI getPrimaryUrl() {
      return primaryUrl;
   }
}
