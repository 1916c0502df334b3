/*
 * Host row model that binds the HostSystem icon id and label ids like the datastore and VM models,
 * and also defines value equality over the inherited state plus both fields.
 */
package com.vmware.vsphere.client.drs.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("HostSystem")
public class HostMonitorTargetData extends HostNameData implements MonitorTargetData {

   @Property("HostSystem/primaryIconId")
   public String primaryIconId;

   @Property("HostSystem/labelIds")
   public String labelIds;

   @Override
   public String getPrimaryIconId() {
      return primaryIconId;
   }

   @Override
   public String getLabelIds() {
      return labelIds;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      // The parent's equals is checked before the two own fields, so a mismatch in either the
      // inherited state or one of these fields returns false.
      if (!super.equals(o)) return false;

      HostMonitorTargetData that = (HostMonitorTargetData) o;

      if (primaryIconId != null ? !primaryIconId.equals(that.primaryIconId) : that.primaryIconId != null)
         return false;
      return !(labelIds != null ? !labelIds.equals(that.labelIds) : that.labelIds != null);
   }

   @Override
   public int hashCode() {
      int result = super.hashCode();
      // Each field is folded into the parent hash with multiplier 31, and a null field adds 0;
      // this matches equals, which treats two nulls as equal.
      result = 31 * result + (primaryIconId != null ? primaryIconId.hashCode() : 0);
      result = 31 * result + (labelIds != null ? labelIds.hashCode() : 0);
      return result;
   }
}
