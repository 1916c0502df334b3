/*
 * Lookup request for a store entry by name and alias, carrying the VecsEntryInfoLevel to ask for.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.identity.vecs.VecsEntryInfoLevel;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class FindStoreEntrySpec extends DataObjectImpl {

   public String name;

   public VecsEntryInfoLevel infoLevel;

   public String alias;

}
