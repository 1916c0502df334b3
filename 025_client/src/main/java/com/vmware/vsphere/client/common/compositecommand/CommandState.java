package com.vmware.vsphere.client.common.compositecommand;

/**
 * The execution state of a command; SUCCEEDED and FAILED are the complete states.
 */
public enum CommandState {
   NOT_STARTED,
   IN_PROGRESS,
   SUCCEEDED,
   FAILED
}
