package com.vmware.vsphere.client.cm;

/**
 * Represents an exception to be thrown when an infrastructure node is inaccessible
 * for a brought operations.
 *
 */
public class NodeInaccessibleHaltException extends RuntimeException {
   private final String _nodeName;

   /**
    * Unchecked, so callers need not declare it. The node name stays readable apart from the
    * message text.
    */
   public NodeInaccessibleHaltException(String nodeName) {
      super("Request halted because node is inaccessible: " + nodeName);
      _nodeName = nodeName;
   }

   public String getNodeName() {
      return _nodeName;
   }
}
