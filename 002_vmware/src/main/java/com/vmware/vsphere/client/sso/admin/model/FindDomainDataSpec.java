/*
 * Search request pairing a domain name with a criteria string; the fixed serialVersionUID keeps
 * serialized forms of this class compatible.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class FindDomainDataSpec extends DataObjectImpl {

   private static final long serialVersionUID = 8556256942530687790L;

   public String domainName;

   public String criteria;
}
