/*
 * Holds remediation task and requirement strings, with a field for an exception.
 */
package com.vmware.vsphere.client.hostprofile.data;

public class RemediationTaskListData {
   public String[] remediationTasks;
   public String[] remediationRequirements;
   public Exception error;
}
