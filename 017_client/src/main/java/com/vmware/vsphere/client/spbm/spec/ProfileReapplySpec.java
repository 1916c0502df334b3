/*
 * Holds only an array of server object references.
 */
package com.vmware.vsphere.client.spbm.spec;

import com.vmware.vim.binding.pbm.ServerObjectRef;

public class ProfileReapplySpec {
   public ServerObjectRef[] entities;
}
