package com.vmware.vsphere.client.network.host.specs;

import com.vmware.vise.core.model.monitor.IssueInfo;

/**
 * Class that holds a issue info and a reference to the issue provider that
 * published the issue
 */
public class IssueInfoProviderWrapperSpec {
   /**
    * the issue info
    */
   public IssueInfo issueInfo;

   /**
    * the issue provider
    */
   public Object issueProvider;
}
