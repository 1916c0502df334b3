/*
 * Describes one configuration issue for an entity: its reference, name, icon, event category and
 * the event itself, plus an optional host role taken from the nested two-value enum.
 */
package com.vmware.vsphere.client.cluster;

import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.event.EventDescription;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.optional;

public class HaConfigIssue {

   public enum HostRole {
      master,
      slave
   }

   public ManagedObjectReference entity;
   public String entityName;

   public String entityIcon;

   public EventDescription.EventCategory issueCategory;

   @optional
   public HostRole hostRole;

   public Event issue;
}
