package com.vmware.vsphere.client.pbm;

/**
 * This exception will be thrown if the PBM service is unable to connect for
 * any reason
 */
public class PbmServiceUnableToConnect extends Exception
{
   /**
    * Auto-generated serial version UID
    */
   private static final long serialVersionUID = 1L;

   /**
    * Constructor
    * 
    * @param cause
    */
   public PbmServiceUnableToConnect(Throwable cause)
   {
      // Distinct from PbmServiceUnableToConnectException, which the PbmService getters declare.
      super(cause);
   }

   /**
    * Constructor
    * 
    * @param message
    */
   public PbmServiceUnableToConnect(String message)
   {
      super(message);
   }
}
