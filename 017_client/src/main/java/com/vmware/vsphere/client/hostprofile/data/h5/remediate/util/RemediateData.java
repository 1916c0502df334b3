/*
 * Holds one host's remediation result: the tree rows, starting with the host's parent row, plus
 * the spec sent for remediation.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate.util;

import com.vmware.vsphere.client.hostprofile.data.RemediationSpec;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.tree.RemediateNode;

import java.util.List;

/**
 * The class holds remediate data for particular host
 */
public final class RemediateData {
   
   /**
    * Stored as given, not copied, so later changes to the caller's list show here.
    */
   private List<RemediateNode> _remediateTree;
   /**
    * Null until set; carries requirements, execution results and deferred settings.
    */
   private RemediationSpec _remediationSpec;
   
   public List<RemediateNode> getRemediateTree() {
      return _remediateTree;
   }
   
   public void setRemediateTree(final List<RemediateNode> remediateTree) {
      this._remediateTree = remediateTree;
   }
   
   public RemediationSpec getRemediationSpec() {
      return _remediationSpec;
   }
   
   public void setRemediationSpec(final RemediationSpec remediationSpec) {
      this._remediationSpec = remediationSpec;
   }
}
