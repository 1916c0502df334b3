package com.vmware.vsphere.client.common.model;

/**
 * Holds the data about quick actions that can be associated with property values in data items.
 */
public class ActionData {
   public String actionId;
   public String label;

   public static ActionData newInstance(String actionId, String label) {
      ActionData action = new ActionData();
      action.actionId = actionId;
      action.label = label;
      return action;
   }
}
