/*
 * Holds a script run's text output and its stream messages, mapped from the JSON keys output and
 * streamMessages.
 */
package com.vmware.vsphere.client.h5.poweractions.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ScriptExecutionOutput {
   @JsonProperty("output")
   public String output;
   @JsonProperty("streamMessages")
   public List<StreamMessage> streamMessages;
}
