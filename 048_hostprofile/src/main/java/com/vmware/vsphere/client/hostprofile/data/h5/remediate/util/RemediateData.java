package com.vmware.vsphere.client.hostprofile.data.h5.remediate.util;

import com.vmware.vsphere.client.hostprofile.data.RemediationSpec;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.tree.RemediateNode;

import java.util.List;

/**
 * Wrapper class which stores the remediate tree structure and the status
 * of the process for specific host (host who is undergoing of remediation).
 */
public final class RemediateData {

   /**
    * Holds exactly the list passed to the setter.
    */
   private List<RemediateNode> _remediateTree;

   /**
    * Holds exactly the spec passed to the setter, built per host.
    */
   private RemediationSpec _remediationSpec;

   /**
    * Get the remediate tree representation for a particular remediation of
    * host.
    *
    * @return A list of remediate nodes(both parent and children).
    */
   public List<RemediateNode> getRemediateTree() {
      return _remediateTree;
   }

   /**
    * Set the remediate tree content containing all the remediate node(both parent
    * and children).
    */
   public void setRemediateTree(List<RemediateNode> remediateTree) {
      // Stores the given reference. Later changes to the list are visible through the getter.
      this._remediateTree = remediateTree;
   }

   /**
    * Get the remediation specification for specific host containing the host customizations etc...
    * specific the remediation
    *
    * @returns remediation specification.
    */
   public RemediationSpec getRemediationSpec() {
      return _remediationSpec;
   }

   /**
    * Set the {@link RemediationSpec} describing the remediation for a single host.
    */
   public void setRemediationSpec(RemediationSpec remediationSpec) {
      this._remediationSpec = remediationSpec;
   }
}
