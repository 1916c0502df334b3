/*
 * A node of a flat tree. Each node points to its parent by number rather than holding child links,
 * so a parent-child relation holds only when another node's id equals this parentId.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate.tree;

public class RemediateNode {
   /**
    * Boxed, so a node can have a null parent id, and a null id too.
    */
   private Integer parentId;
   private Integer id;

   private String description;
   private String descriptionIcon;
   private String hostName;
   private String hostIcon;

   /**
    * The ids are fixed here, while the description and host fields start null until their setters
    * run.
    */
   public RemediateNode(Integer parentId, Integer id){
      this.parentId = parentId;
      this.id = id;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public void setDescriptionIcon(String descriptionIcon) {
      this.descriptionIcon = descriptionIcon;
   }

   public void setHostName(String hostName) {
      this.hostName = hostName;
   }

   public void setHostIcon(String hostIcon) {
      this.hostIcon = hostIcon;
   }

   public String getHostName() {
      return hostName;
   }

   public String getHostIcon() {
      return hostIcon;
   }

   public Integer getParentId() {
      return parentId;
   }

   public Integer getId() {
      return id;
   }

   public String getDescription() {
      return description;
   }

   public String getDescriptionIcon() {
      return descriptionIcon;
   }
}
