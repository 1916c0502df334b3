// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DataObject;
import java.net.URI;

public class ExternalDomainDetails extends DataObject {
   public String friendlyName;
   public String userBaseDn;
   public String groupBaseDn;
   public URI primaryUrl;
   public URI failoverUrl;
   public int searchTimeoutSeconds;
   public String upnSuffix;
   public String[] certificates;

   public ExternalDomainDetails() {
   }

   public ExternalDomainDetails(String friendlyName, String userBaseDn, String groupBaseDn, URI primaryUrl, URI failoverUrl, int searchTimeoutSeconds, String upnSuffix, String[] certificates) {
      this.friendlyName = friendlyName;
      this.userBaseDn = userBaseDn;
      this.groupBaseDn = groupBaseDn;
      this.primaryUrl = primaryUrl;
      this.failoverUrl = failoverUrl;
      this.searchTimeoutSeconds = searchTimeoutSeconds;
      this.upnSuffix = upnSuffix;
      this.certificates = certificates;
   }
}
