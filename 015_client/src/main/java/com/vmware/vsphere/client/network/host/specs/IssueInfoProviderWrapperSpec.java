/*
 * Pairs an IssueInfo with the object that supplied it; the provider is typed as Object, so readers
 * must cast it themselves.
 */
package com.vmware.vsphere.client.network.host.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.monitor.IssueInfo;

/**
 * Wrapper for IssueInfo and its provider.
 */
@data
public class IssueInfoProviderWrapperSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public IssueInfo issueInfo;

   public Object issueProvider;
}
