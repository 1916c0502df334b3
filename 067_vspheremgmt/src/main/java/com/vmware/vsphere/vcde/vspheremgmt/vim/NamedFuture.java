/*
 * BlockingFuture that also carries a fixed name through NamedEntity, so the future can be
 * identified by that name.
 */
package com.vmware.vsphere.vcde.vspheremgmt.vim;

import com.vmware.vcloud.activity.toolkit.simple.NamedEntity;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public class NamedFuture<T> extends BlockingFuture<T> implements NamedEntity {

   private String name;

   public NamedFuture(String name) {
      super();
      this.name = name;
   }

   @Override
   public String getName() {
      return name;
   }
}
