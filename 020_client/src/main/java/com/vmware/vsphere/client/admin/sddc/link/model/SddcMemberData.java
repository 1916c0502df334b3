/*
 * Data holder for one group member, which is either a single host or a linked domain; the two
 * factory methods set every field so the member's kind can be read from its type string.
 */
package com.vmware.vsphere.client.admin.sddc.link.model;

public class SddcMemberData {
   public String hostName;
   public boolean isLocalVc;
   public String type;
   public LinkedDomainData linkedDomain;

   public static SddcMemberData newSddcInstance(String hostName, boolean isLocalVc) {
      SddcMemberData sddcGroupMember = new SddcMemberData();
      sddcGroupMember.hostName = hostName;
      sddcGroupMember.isLocalVc = isLocalVc;
      // The type "sddc" marks a host entry, and linkedDomain stays null for it.
      sddcGroupMember.type = "sddc";
      sddcGroupMember.linkedDomain = null;
      return sddcGroupMember;
   }

   public static SddcMemberData newLinkInstance(boolean isLocalVc, LinkedDomainData linkedDomain) {
      SddcMemberData sddcGroupMember = new SddcMemberData();
      // Domain entries get an empty host name rather than null, and the type "domain".
      sddcGroupMember.hostName = "";
      sddcGroupMember.isLocalVc = isLocalVc;
      sddcGroupMember.type = "domain";
      sddcGroupMember.linkedDomain = linkedDomain;
      return sddcGroupMember;
   }
}
