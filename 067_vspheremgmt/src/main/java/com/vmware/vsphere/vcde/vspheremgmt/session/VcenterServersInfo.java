package com.vmware.vsphere.vcde.vspheremgmt.session;

import java.util.Set;

/**
 * Note: Start of the sequence is an arbitrary order of vCenter Servers known
 * to the system.
 *
 */
public interface VcenterServersInfo {

   /**
    * Check if the content is accessible to all the vCenter servers, the current
    * vCenter server has access to.
    * Meaning the datastores are accessible.
    * @return true if all the vCenter servers see all the datastores.
    */
   public boolean areDatastoresAccessibleToAllServers();

   /**
    * Returns the vCenter server that follows the given one in the sequence.
    * @param currentVcenterId - pass the current vCenter server ID
    * @return next vCenter Id. If there is only one vCenter server, then the next is the current one.
    */
   public String getNextVcenter(String currentVcenterId);

   /**
    * Returns ordering of all the vCenter servers, having the start at the arbitrary server.
    * For single vCenter servers configuration, the sequence is of one.
    * @return the collection of vCenter servers.
    */
   public Set<String> list();

   /**
    * Tells if a vCenter server is in the known to the system set.
    * @param serverGuid the vCenter server ID
    * @return true if the vCenter server is known
    */
   public boolean hasVcenter(String serverGuid);

   /**
    * Return the current vCenter server that is targeted by watchers
    *
    * @return the current vCenter server ID
    */
   public String getCurrentVcenter();

}
