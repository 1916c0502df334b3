/*
 * Exposes a GET endpoint at /appliance/nodeinfo. It returns the operating system name of the JVM
 * serving the request as a JSON map with one entry.
 */
package com.vmware.psc.client.controllers;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = "/appliance")
public class ApplianceManagementController {

   @RequestMapping(value = "/nodeinfo", method = RequestMethod.GET, produces = "application/json")
   public ResponseEntity<HashMap<String, String>> nodeinfo(
         HttpServletRequest request) {

      HashMap<String, String> info = new HashMap<String, String>();
      // The map's only key is osname. Its value comes from the JVM's os.name system property, not
      // from anything in the request.
      info.put("osname", System.getProperty("os.name").toString());

      return new ResponseEntity<>(info, HttpStatus.OK);
   }
}
