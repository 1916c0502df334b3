package com.vmware.vise.core.model.monitor;

/**
 * An issue reported for an entity.
 */
public class IssueInfo {
   /** The entity the issue is about. */
   public Object entity;

   /** The display name of the entity. */
   public String entityName;

   /** The display name of the issue's type. */
   public String typeDisplayName;

   /** The issue's description. */
   public String description;

   /** The resource key of the description. */
   public String descriptionKey;

   /** How severe the issue is. */
   public IssueStatus status;

   /** Issue-type specific details. */
   public Object details;
}
