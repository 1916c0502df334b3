// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.dataservice;

import com.vmware.vim.binding.dataservice.QName;

/** Implementation of {@link QName}: a name within a namespace. */
public class QNameImpl extends QName {

   private static final long serialVersionUID = 1L;

   public String namespace;
   public String name;

   public QNameImpl() {
   }

   public QNameImpl(String namespace, String name) {
      this.namespace = namespace;
      this.name = name;
   }
}
