package com.vmware.vsphere.client.h5.network.host.iscsi.model;

/**
 * Data model containing the candidate iSCSI port info items for port binding.
 */
public class CandidateIscsiPortInfoData {

   public IscsiPortInfoItem[] candidatePortInfoItems;

   /**
    * Stores the given array reference. Candidates carry no privilege flag.
    */
   public static CandidateIscsiPortInfoData newInstance(IscsiPortInfoItem[] portInfoItems) {
      CandidateIscsiPortInfoData result = new CandidateIscsiPortInfoData();
      result.candidatePortInfoItems = portInfoItems;
      return result;
   }

}
