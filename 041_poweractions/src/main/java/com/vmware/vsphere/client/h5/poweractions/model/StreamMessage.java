/*
 * One stream message from a script run: its text and a type string.
 */
package com.vmware.vsphere.client.h5.poweractions.model;

public class StreamMessage {
   public String message;
   public String type;
}
