// Stands in for the maker's library: only what this project calls.
package com.vmware.certificate;

/** A request for a certificate of the certificate authority: the subject's names. */
public class Request {
   private String name;
   private String country;
   private String orgunit;
   private String dnsname;
   private String ipaddress;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getCountry() {
      return country;
   }

   public void setCountry(String country) {
      this.country = country;
   }

   public String getOrgunit() {
      return orgunit;
   }

   public void setOrgunit(String orgunit) {
      this.orgunit = orgunit;
   }

   public String getDnsname() {
      return dnsname;
   }

   public void setDnsname(String dnsname) {
      this.dnsname = dnsname;
   }

   public String getIpaddress() {
      return ipaddress;
   }

   public void setIpaddress(String ipaddress) {
      this.ipaddress = ipaddress;
   }
}
