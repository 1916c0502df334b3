package com.vmware.vise.plugin.extension.install.model;

/**
 * What a solution install token allows: the solution that installs, and the
 * manager servers its extensions may be registered with.
 */
public class SolutionInstallContext {

   /** The id of the solution. */
   public String solutionId;

   /** The instance ids of the manager servers. */
   public String[] targetVcGuids;
}
