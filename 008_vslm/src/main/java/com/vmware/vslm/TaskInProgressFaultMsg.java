/*
 * Turns a TaskInProgressFault from the urn:vslm service into a checked exception carrying the
 * TaskInProgress bean and message.
 */
package com.vmware.vslm;

import com.vmware.vim25.TaskInProgress;

import javax.xml.ws.WebFault;

/**
 * Ties this class to the TaskInProgressFault element of urn:vslm so the JAX-WS runtime can map
 * that fault here.
 */
@WebFault(name = "TaskInProgressFault", targetNamespace = "urn:vslm")
public class TaskInProgressFaultMsg extends Exception {
    
    private TaskInProgress faultInfo;

    public TaskInProgressFaultMsg(String message, TaskInProgress taskInProgressFault) {
        super(message);
        this.faultInfo = taskInProgressFault;
    }

    public TaskInProgressFaultMsg(String message, TaskInProgress taskInProgressFault, Throwable cause) {
        super(message, cause);
        this.faultInfo = taskInProgressFault;
    }

    public TaskInProgress getFaultInfo() {
        return this.faultInfo;
    }
}
