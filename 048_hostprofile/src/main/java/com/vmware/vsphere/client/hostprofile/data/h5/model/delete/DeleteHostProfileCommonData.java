package com.vmware.vsphere.client.hostprofile.data.h5.model.delete;

/**
 * Holder class for providing both cluster and host data.
 * Used for binding host profile associated entity to the delete host 
 * profile grid featured in DeleteHostProfile wizard.
 */
public class DeleteHostProfileCommonData {
   
   private final String _entityName;
   private final String _entityIconId;
   
   /**
    * One row type for both clusters and hosts, so the delete grid binds a single type. Values are
    * stored as given, including null.
    */
   public DeleteHostProfileCommonData(final String entityName, final String entityIconId) {
      this._entityName = entityName;
      this._entityIconId = entityIconId;
   }
   
   public String getEntityName() {
      return _entityName;
   }
   
   public String getEntityIconId() {
      return _entityIconId;
   }
}
