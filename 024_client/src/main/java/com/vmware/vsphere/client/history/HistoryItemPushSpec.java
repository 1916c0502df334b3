/*
 * Data object carrying the object references that addHistoryItems records at the head of the
 * user's recent-items history.
 */
package com.vmware.vsphere.client.history;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class HistoryItemPushSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public Object[] historyItems;
}
