/*
 * Spring MVC controller that serves the privilege tree for one object over HTTP GET by passing the
 * path's object id to PrivilegeService and returning the root nodes it builds.
 */
package com.vmware.vsphere.client.h5.admin.controllers;

import com.vmware.vsphere.client.h5.admin.model.PrivilegeNode;
import com.vmware.vsphere.client.h5.admin.services.PrivilegeService;

import java.util.Collection;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PrivilegeController {

   private PrivilegeService privilegeService;

   /**
    * The service arrives through the constructor and is the controller's only state, so every
    * request goes through the same instance.
    */
   public PrivilegeController(PrivilegeService privilegeService) {
      this.privilegeService = privilegeService;
   }

   /**
    * The ":.*" pattern lets the variable take the whole rest of the segment, dots included, so
    * Spring's default suffix handling does not cut off an id that contains a dot.
    */
   @RequestMapping(value = "/privileges/{objectId:.*}", method = RequestMethod.GET)
   public @ResponseBody
   Collection<PrivilegeNode> getAllPrivileges(
         @PathVariable("objectId") String objectId) throws Exception {

      // Any exception from the service goes back to Spring unchanged; a normal result is written
      // as the response body.
      return this.privilegeService.getPrivileges(objectId);
   }
}
