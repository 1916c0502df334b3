/*
 * Data object returned for each history entry: the object reference, plus the name and primary
 * icon id fetched for it.
 */
package com.vmware.vsphere.client.history;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class HistoryResultItem extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public Object objectRef;
   public String icon;
   public String name;   
}
