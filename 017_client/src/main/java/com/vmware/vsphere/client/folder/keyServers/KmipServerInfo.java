/*
 * Data for showing one KMIP server: its address and port, proxy, user name, connection state, and
 * expiry details for both the cluster certificate and the server certificate, plus an error
 * message for certificate problems.
 */
package com.vmware.vsphere.client.folder.keyServers;

import java.util.Date;

/**
 * The class represents object that contains the information about a single
 * kmip server.
 */

public class KmipServerInfo {
   /**
    * Possible connection states, including partial trust in either direction and retrieval
    * progress.
    */
   public static enum ConnectionStatus {
      CONNECTED,
      SERVER_TRUST_CLIENT,
      CLIENT_TRUST_SERVER,
      NO_TRUST_CONNECTION,
      ERROR_RETRIEVING,
      RETRIEVING,
   }

   /**
    * Certificate health values; NA and ERROR_RETRIEVING cover cases with no usable expiry data.
    */
   public static enum CertStatus {
      GOOD,
      ABOUT_TO_EXPIRE,
      EXPIRED,
      NA,
      ERROR_RETRIEVING,
   }
   public String name;
   public String clusterName;
   public Boolean useAsDefault;
   public String address;
   public int port;
   public String proxyAddress;
   public Integer proxyPort;
   public String username;
   /**
    * Held as a String, not as the ConnectionStatus enum declared above.
    */
   public String connectionStatus;
   /**
    * Cluster and server certificates each get the same triple: status, expiry date and seconds
    * left before expiry.
    */
   public CertStatus clusterCertificateStatus;
   public Date clusterExpirationDate;
   public Integer clusterSecondsBeforeExpiration;
   public CertStatus serverCertificateStatus;
   public Date serverExpirationDate;
   public Integer serverSecondsBeforeExpiration;
   public String certificateErrorMessage;
}
