package com.vmware.vsphere.client.pbm;

/**
 * Checked exception for when a PBM service or its location cannot be found.
 */
public class LocationLookupException extends Exception {

   /**
    * Auto-generated serial version UID
    */
   private static final long serialVersionUID = 1L;

   /**
    * @param ae the cause
    */
   public LocationLookupException(Throwable ae) {
      super(ae);
   }

   /**
    * @param string the message
    */
   public LocationLookupException(String string) {
      super(string);
   }

}
