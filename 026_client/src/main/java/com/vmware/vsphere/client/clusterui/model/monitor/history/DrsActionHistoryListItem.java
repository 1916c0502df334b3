package com.vmware.vsphere.client.clusterui.model.monitor.history;

import com.vmware.vsphere.client.drs.model.MonitorTargetData;

/**
 * A row of a cluster's DRS action history: when, what, the icon of the action's main object and
 * the objects it concerned.
 */
public class DrsActionHistoryListItem {
   public long time;
   public String text;
   public String image;
   public MonitorTargetData[] targetObjects;

   public void setTime(long time) {
      this.time = time;
   }

   public void setText(String text) {
      this.text = text;
   }

   public void setImage(String image) {
      this.image = image;
   }

   public void setTargetObjects(MonitorTargetData[] targetObjects) {
      this.targetObjects = targetObjects;
   }
}
