/*
 * Holds the outcome of one clone compatibility check: raw error and warning faults, the host
 * checked, the clone spec, and a list of typed messages for display. Errors go to the head of that
 * list and warnings to its tail, so reading it in order gives every error before any warning.
 */
package com.vmware.vsphere.client.vm.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.vm.VmCloneSpec;

import java.util.LinkedList;

public class CompatibilityResult {
    public Exception[] error;
    public Exception[] warning;
    public ManagedObjectReference host;
    public String hostName;
    public VmCloneSpec vmCloneSpec;
    public String parentType;
    public boolean hasDeviceFaults;

    public LinkedList<CompatibilityMessage> messages;
    public static String ERROR_MESSAGE_TYPE = "error";
    public static String WARNING_MESSAGE_TYPE = "warning";

    public CompatibilityResult() {
       messages = new LinkedList<CompatibilityMessage>();
    }

    public void addErrorMessage(String message){
       // Each new error goes before the earlier ones, so errors read newest first while warnings
       // keep the order they were added.
       messages.addFirst(new CompatibilityMessage(message, ERROR_MESSAGE_TYPE));
    }

    public void addWarningMessage(String message){
       messages.addLast(new CompatibilityMessage(message, WARNING_MESSAGE_TYPE));
    }


    public class CompatibilityMessage {
       private String message;
       private String type;

       public CompatibilityMessage(String message, String type){
          this.message = message;
          this.type = type;
       }

       public String getMessage(){
          return this.message;
       }

       public String getType(){
          return this.type;
       }
    }
}
