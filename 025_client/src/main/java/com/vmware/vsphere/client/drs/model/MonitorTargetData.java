/*
 * Extends target naming with a primary icon id and label ids, both strings.
 */
package com.vmware.vsphere.client.drs.model;

public interface MonitorTargetData extends TargetNameData {

   String getPrimaryIconId();
   String getLabelIds();

}
