/*
 * Holds the subject, signature algorithm and raw bytes of a certificate signing request, and turns
 * the algorithm object identifier into a readable name when the table knows it.
 */
package com.vmware.vsphere.client.commonservice.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

public class CertificateSigningRequestInfo {

   static Map<String, String> algorithmMap = MapUtils.putAll(new HashMap<String, String>(),
         new String[][] {
      { "1.2.840.113549.1.1.11", "sha256WithRSAEncryption" },
      { "1.2.840.10045.4.3.2", "ecdsa-with-SHA256" }
   });
      
   public String subject;
   public String algorithmObjectId;
   public String algorithmName;
   public byte[] rawData;

   /**
    * @param subject X500 Name
    * @param id Algorithm object ID in String form
    * @param data Raw data
    */
   public CertificateSigningRequestInfo(String subject, String id, byte[] data) {
      this.subject = subject;
      this.rawData = data;
      this.algorithmObjectId = id;
      // Unknown identifiers fall back to themselves, so "1.2.840.10045.4.3.2" becomes
      // "ecdsa-with-SHA256" while "1.2.3" stays "1.2.3".
      this.algorithmName = (String) ObjectUtils.defaultIfNull(algorithmMap.get(id), id);
   }
}
