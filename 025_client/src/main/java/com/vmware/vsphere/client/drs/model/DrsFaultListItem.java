package com.vmware.vsphere.client.drs.model;

import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Client model holding general information about a group of DRS errors
 */
public class DrsFaultListItem {

   private String _reason;

   private TargetNameData _target;

   /**
    * The list is stored and returned as is, with no copy, and it is not part of equals or
    * hashCode.
    */
   private List<DrsFaultDetailItem> _details;

   /**
    * Get the list of error details
    */
   public List<DrsFaultDetailItem> getDetails() {
      return _details;
   }

   /**
    * Set the list of error details
    *
    * @param details
    */
   public void setDetails(List<DrsFaultDetailItem> details) {
      this._details = details;
   }

   /**
    * Get the target identifier
    */
   public TargetNameData getTarget() {
      return _target;
   }

   /**
    * Set the target identifier
    *
    * @param target
    */
   public void setTarget(TargetNameData target) {
      this._target = target;
   }

   /**
    * Get a description of the error
    */
   public String getReason() {
      return _reason;
   }

   /**
    * Set a description of the error
    *
    * @param reason
    */
   public void setReason(String reason) {
      this._reason = reason;
   }

   /**
    * Comparing DrsFaultListItems by their reason and target
    */
   @Override
   public boolean equals(Object o) {
      // An exact class check rather than instanceof, so an instance of a subclass never equals a
      // DrsFaultListItem.
      if (o == null || o.getClass() != DrsFaultListItem.class) {
         return false;
      }

      DrsFaultListItem listObj = (DrsFaultListItem) o;
      // Only target and reason count here. ObjectUtils.equals treats two nulls as equal.
      return ObjectUtils.equals(_target, listObj._target) && ObjectUtils
            .equals(_reason, listObj._reason);
   }

   @Override
   public int hashCode() {
      // Uses the same two fields as equals, so equal items hash alike. HashCodeBuilder needs both
      // numbers to be odd.
      return new HashCodeBuilder(13, 19)
            .append(_reason)
            .append(_target)
            .toHashCode();
   }
}
