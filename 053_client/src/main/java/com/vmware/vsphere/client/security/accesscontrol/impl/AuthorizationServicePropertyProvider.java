/*
 * Supplies the name property for the ACL root permission node type, returning the same localized
 * root node name whatever URI is given.
 */
package com.vmware.vsphere.client.security.accesscontrol.impl;

import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.i18n.VimServicesVsphereUtil;
import com.vmware.vsphere.client.security.accesscontrol.AclUriSchemeResolver;

import java.net.URI;

public class AuthorizationServicePropertyProvider implements PropertyProviderBean {
   @type(AclUriSchemeResolver.ROOT_PERMISSON_NODE_TYPE)
   public String getName(URI authzRoot) {
      return VimServicesVsphereUtil.getLocalizedString("AuthzService.rootNodeName");
   }
}
