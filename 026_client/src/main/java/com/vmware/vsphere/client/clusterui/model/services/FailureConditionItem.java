package com.vmware.vsphere.client.clusterui.model.services;

/**
 * A row of the HA failure conditions summary: the failure, HA's response to it, the details and
 * the style of the response ("responseDisabled", "responseProtected" or "responseWarnOnly").
 */
public class FailureConditionItem {
   public String failure;
   public String failureResponse;
   public String details;
   public String failureResponseType;
}
