/*
 * Provides JSON endpoints under /vecs for logging in to a node and then reading, adding and
 * renewing certificates in its VECS stores through CertificateService. Login is the only route
 * that checks credentials. When they pass, it stores a VecsSessionStore holding the user name,
 * password and server in the HTTP session, under VECS_SESSION_ATTRIBUTE. Every certificate
 * endpoint first requires that attribute to be present and answers 401 otherwise. It then requires
 * the requested server to be a known node and answers 400 otherwise. Only after both checks does
 * it forward the session's user name and password to the service call.
 */
package com.vmware.psc.client.controllers;

import com.vmware.identity.vecs.VecsEntry;
import com.vmware.identity.vecs.VecsEntryInfoLevel;
import com.vmware.psc.client.vecs.CertificateService;
import com.vmware.psc.client.vecs.dto.VecsEntryDto;
import com.vmware.psc.client.vecs.dto.VecsPrivateKeySpec;
import com.vmware.psc.client.vecs.dto.VecsSessionStore;
import com.vmware.vise.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/vecs")
public class VecsController {

   private static final Log _logger = LogFactory
         .getLog(VecsController.class);

   /**
    * This key is shared by login, status and logout and by every guarded endpoint. Renaming it in
    * one place alone would make the other endpoints see no session.
    */
   public static final String VECS_SESSION_ATTRIBUTE = "VECS_SESSION";
   /**
    * readMachineCert fetches the entry with the MACHINE_CERT alias from this store.
    */
   public static final String MACHINE_CERT_STORE = "MACHINE_SSL_CERT";
   public static final String MACHINE_CERT = "__MACHINE_CERT";
   public static final String USERNAME_KEY = "username";
   public static final String SERVER_KEY = "server";
   public static final String VALID = "valid";
   public static final String MESSAGE = "message";
   /**
    * Both error keys are sent as the value of the MESSAGE field, never as an HTTP error body. The
    * one exception is invalidNodeResponse, which wraps INVALID_NODE_ERROR in a 400 response.
    */
   public static final String INVALID_NODE_ERROR = "csp.certificatemanagement.login.invalidnode.text";
   public static final String INVALID_CREDENTIALS_ERROR = "csp.certificatemanagement.login.invalid.text";
   
   @Autowired
   private CertificateService certificateService;

   /**
    * A null or empty server returns false without calling the service. Otherwise the value is
    * trimmed first, so " node1 " is checked as "node1".
    */
   private boolean isKnownNode(String server) {
      return !StringUtil.isNullOrEmpty(server)
            && this.certificateService.isValidNode(server.trim());
   }

   /**
    * Returns a map of the form {message: INVALID_NODE_ERROR} with status 400. Every guarded
    * endpoint uses it after the session check.
    */
   private ResponseEntity<?> invalidNodeResponse() {
      HashMap<String, Object> result = new HashMap<String, Object>();
      result.put(MESSAGE, INVALID_NODE_ERROR);
      return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
   }

   /**
    * Login
    */
   @RequestMapping(value = "/login", method = RequestMethod.POST, produces = "application/json")
   public ResponseEntity<?> login(
         HttpServletRequest request, @RequestBody Map<String,String> credentials) {

      // The response shape varies with the outcome, although the status is always 200. A missing
      // field gives a bare false. An unknown node gives a map carrying INVALID_NODE_ERROR. Bad
      // credentials give a map carrying INVALID_CREDENTIALS_ERROR. Success stores the session and
      // gives a map whose message is "valid".
      _logger.info("Request to login.");
      HashMap<String, Object> result = new HashMap<String, Object>();
      result.put(MESSAGE, null);
      // The server is trimmed here so that the node check and the stored session both use the
      // trimmed value. The user name is read from the body key "userName", not from USERNAME_KEY.
      String server = credentials.get(SERVER_KEY) == null ? null : credentials.get(SERVER_KEY).trim();
      String username = credentials.get("userName");
      String password = credentials.get("password");
      boolean valid = false;

      _logger.info("Validating " + username + " on " + server);

      if (StringUtil.isNullOrEmpty(server)
            || StringUtil.isNullOrEmpty(username)
            || StringUtil.isNullOrEmpty(password)) {
         // In this case the body is the boolean false itself, not a map with a message, and no
         // session is created.
         return new ResponseEntity<>(valid, HttpStatus.OK);
      }

      valid = this.certificateService.isValidNode(server);
      if (!valid) {
         result.put(MESSAGE, INVALID_NODE_ERROR);
         return new ResponseEntity<>(result, HttpStatus.OK);
      }
      // At this point valid is already true, so this line reduces to the credential check. The
      // node is always validated before any credentials are sent.
      valid = valid
            && this.certificateService.isValidCredentials(server, username,
                  password);
      
      _logger.info("User credentials validation result: " + valid);

      if (valid) {
         VecsSessionStore session = new VecsSessionStore();
         session.setUserName(username);
         session.setPassword(password);
         session.setServer(server);

         // The password is kept in the session because every later certificate call passes the
         // user name and password to CertificateService again, rather than using a token.
         request.getSession().setAttribute(
               VecsController.VECS_SESSION_ATTRIBUTE, session);
         result.put(MESSAGE, VALID);
         return new ResponseEntity<>(result, HttpStatus.OK);
      } else {
         result.put(MESSAGE, INVALID_CREDENTIALS_ERROR);
         return new ResponseEntity<>(result, HttpStatus.OK);
      }

   }

   /**
    * Login status
    */
   @RequestMapping(value = "/status", method = RequestMethod.GET, produces = "application/json")
   public ResponseEntity<?> isLoggedIn(
         HttpServletRequest request) {
      // Both keys are always present in the response. They stay null when the session has no
      // VecsSessionStore and otherwise hold the stored user name and server.
      HashMap<String,String> result = new HashMap<String,String>();
      
      result.put(USERNAME_KEY, null);
      result.put(SERVER_KEY, null);
      _logger.info("Checking is user has logged in.");
      VecsSessionStore session = (VecsSessionStore) request.getSession()
            .getAttribute(VecsController.VECS_SESSION_ATTRIBUTE);
      
      if (session != null) {
         _logger.info("User is logged in");
         result.put(USERNAME_KEY, session.getUserName());
         result.put(SERVER_KEY, session.getServer());
      }
      
      _logger.info("User is not logged in");

      return new ResponseEntity<>(result, HttpStatus.OK);
   }
   /**
    * LogOut
    */
   @RequestMapping(value = "/logout", method = RequestMethod.POST, produces = "application/json")
   public ResponseEntity<?> logOut(
         HttpServletRequest request) {

      // Only reset is called on the stored object. The session attribute itself stays in place,
      // and the guarded endpoints test only whether that attribute is non-null. The response is
      // true in every case.
      VecsSessionStore session = (VecsSessionStore) request.getSession()
            .getAttribute(VecsController.VECS_SESSION_ATTRIBUTE);
      
      if (session != null) {
         _logger.info("User is logged in. Logging him out.");
         session.reset();
      }
      _logger.info("User is not logged in");

      return new ResponseEntity<>(true, HttpStatus.OK);
   }

   /**
    * Get machine certificate
    */
   @ResponseBody
   @RequestMapping(value = "/get/machinecert", method = RequestMethod.GET, produces = "application/json")
   public ResponseEntity<?> readMachineCert(
         HttpServletRequest request, @RequestParam(value = SERVER_KEY) String server) {

      _logger.info("Getting SSL Machine cert from VECS");

      _logger.info("Getting VECS session");
      VecsSessionStore session = (VecsSessionStore) request.getSession()
            .getAttribute(VecsController.VECS_SESSION_ATTRIBUTE);
      // The session is checked before the node, so a caller without a session gets 401 whatever
      // server value is supplied.
      if (session == null) {
         return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
      }
      if (!isKnownNode(server)) {
         return invalidNodeResponse();
      }
      // The entry is requested at info level 2 from the given server. The server comes from the
      // query parameter, not from the server stored at login.
      VecsEntry machineCert = this.certificateService.getEntryByAlias(
            MACHINE_CERT_STORE, MACHINE_CERT,
            VecsEntryInfoLevel.ENTRY_INFO_LEVEL_2, server, session.getUserName(), session.getPassword());
      // The DTO is tagged with the store name so the client knows which store the certificate came
      // from.
      VecsEntryDto certToReturn = new VecsEntryDto(machineCert,MACHINE_CERT_STORE);

      _logger.info("Got certificate: " + certToReturn.alias);

      return new ResponseEntity<>(certToReturn, HttpStatus.OK);

   }

   /**
    * List trusted roots
    */
   @ResponseBody
   @RequestMapping(value = "/get/trustedroots", method = RequestMethod.GET, produces = "application/json")
   public ResponseEntity<?> getTrustedRoots(
         HttpServletRequest request, @RequestParam(value = SERVER_KEY) String server) {

      _logger.info("Getting SSL Machine cert from VECS");

      _logger.info("Getting VECS session");
      VecsSessionStore session = (VecsSessionStore) request.getSession()
            .getAttribute(VecsController.VECS_SESSION_ATTRIBUTE);

      if (session == null) {
         return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
      }
      if (!isKnownNode(server)) {
         return invalidNodeResponse();
      }
      List<VecsEntryDto> trustedRoots = new ArrayList<VecsEntryDto>();
      
      _logger.info("Getting trusted root certs:");
      // Only the store named TRUSTED_ROOTS is read, and each entry becomes one DTO tagged with
      // that store. An empty store yields an empty JSON list.
      for (VecsEntry entry : this.certificateService.enumerateEntries(
            "TRUSTED_ROOTS", VecsEntryInfoLevel.ENTRY_INFO_LEVEL_2, server,session.getUserName(), session.getPassword())) {
         _logger.info(entry.alias);
         trustedRoots.add(new VecsEntryDto(entry, "TRUSTED_ROOTS"));
      }

      return new ResponseEntity<>(trustedRoots, HttpStatus.OK);
   }
   
   /**
    * Get solution user stores
    */
   @ResponseBody
   @RequestMapping(value = "/get/solutionuser/stores", method = RequestMethod.GET, produces = "application/json")
   public ResponseEntity<?> readSolutionUserStores(
         HttpServletRequest request, @RequestParam(value = SERVER_KEY) String server) {

      ArrayList<String> solutionUserStores = null;

      // Here the attribute is tested directly rather than by casting first. The same
      // guard-then-node-check order is used by every endpoint below.
      if (request.getSession().getAttribute(VecsController.VECS_SESSION_ATTRIBUTE) == null) {
         return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
      }
      if (!isKnownNode(server)) {
         return invalidNodeResponse();
      }
      _logger.info("Getting Solution user stores.");
      _logger.info("Getting VECS session");
      VecsSessionStore session = (VecsSessionStore) request.getSession()
            .getAttribute(VecsController.VECS_SESSION_ATTRIBUTE);
      
      // The response body is just the list of store names returned by the service. No entries are
      // read.
      solutionUserStores = this.certificateService
            .getSolutionUserStores(server, session.getUserName(), session.getPassword());

      return new ResponseEntity<>(solutionUserStores, HttpStatus.OK);
   }

   /**
    * Get solution user certificates
    */
   @ResponseBody
   @RequestMapping(value = "/get/solutionuser/certs", method = RequestMethod.GET, produces = "application/json")
   public ResponseEntity<?> readSolutionUserCertificates(
         HttpServletRequest request, @RequestParam(value = SERVER_KEY) String server) {

      ArrayList<String> solutionUserStores = null;

      if (request.getSession().getAttribute(VecsController.VECS_SESSION_ATTRIBUTE) == null) {
         return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
      }
      if (!isKnownNode(server)) {
         return invalidNodeResponse();
      }
      _logger.info("Getting all solution user certs.");
      _logger.info("Getting VECS session.");
      VecsSessionStore session = (VecsSessionStore) request.getSession()
            .getAttribute(VecsController.VECS_SESSION_ATTRIBUTE);
      _logger.info("Getting Solution user stores.");
      // This performs one call to list the stores, then one enumeration per store. For example, 3
      // stores holding 2 entries each make 4 service calls and return a flat list of 6 DTOs, each
      // tagged with its own store.
      solutionUserStores = this.certificateService
            .getSolutionUserStores(server, session.getUserName(), session.getPassword());
      _logger.info("Getting Solution user certs:");

      List<VecsEntryDto> certs = new ArrayList<VecsEntryDto>();
      for (String item : solutionUserStores) {
         for (VecsEntry entry : this.certificateService.enumerateEntries(
               item, VecsEntryInfoLevel.ENTRY_INFO_LEVEL_2, server, session.getUserName(), session.getPassword())) {
            _logger.info(entry.alias);
            certs.add(new VecsEntryDto(entry,item));
         }
      }

      return new ResponseEntity<>(certs, HttpStatus.OK);
   }
   
   /**
    * Update Internal certificate
    */
   @ResponseBody
   @RequestMapping(value = "/add/privatekey", method = RequestMethod.POST, produces = "application/json")
   public ResponseEntity<?> addPrivateKey(
         HttpServletRequest request, @RequestBody VecsPrivateKeySpec spec) {
      // The certificate and the private key arrive as byte arrays from the JSON body. They are
      // passed through as they are, together with the store and alias that identify the entry to
      // replace.
      byte[] certificate = spec.certificate;
      byte[] privatekey = spec.key;
      String server = spec.server;
      String store = spec.store;
      String alias = spec.alias;
      
      _logger.info("Request to add " + alias + " cert to " + server + ", store: " + store);
      if (request.getSession().getAttribute(VecsController.VECS_SESSION_ATTRIBUTE) == null) {
         return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
      }
      if (!isKnownNode(server)) {
         return invalidNodeResponse();
      }

      _logger.info("Getting VECS session");
      VecsSessionStore session = (VecsSessionStore) request.getSession()
            .getAttribute(VecsController.VECS_SESSION_ATTRIBUTE);
      String username = session.getUserName();
      String password = session.getPassword();
      
      // The response body is the boolean returned by replaceCertificate, with status 200 whether
      // it is true or false.
      boolean result = this.certificateService.replaceCertificate(server, store, alias, username, password, certificate, privatekey);

      return new ResponseEntity<>(result, HttpStatus.OK);
   }
   
   /**
    * Add trusted root certificate
    */
   @ResponseBody
   @RequestMapping(value = "/add/trustedroot", method = RequestMethod.POST, produces = "application/json")
   public ResponseEntity<?> addTrustedRootCertificate(
         HttpServletRequest request, @RequestBody VecsPrivateKeySpec spec) {
      // Only the certificate and server fields of the spec are used here. Any store, alias or key
      // in the body is ignored.
      byte[] certificate = spec.certificate;
      String server = spec.server;
      
      _logger.info("Request to add trusted root cert to " + server);
      if (request.getSession().getAttribute(VecsController.VECS_SESSION_ATTRIBUTE) == null) {
         return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
      }
      if (!isKnownNode(server)) {
         return invalidNodeResponse();
      }

      _logger.info("Getting VECS session");
      VecsSessionStore session = (VecsSessionStore) request.getSession()
            .getAttribute(VecsController.VECS_SESSION_ATTRIBUTE);
      String username = session.getUserName();
      String password = session.getPassword();
      
      _logger.info("Add trusted root certificate");
      // The store that receives the certificate is chosen by addTrustedRootCertificate itself,
      // since no store name is passed in.
      boolean result = this.certificateService.addTrustedRootCertificate(server, username, password, certificate);

      return new ResponseEntity<>(result, HttpStatus.OK);
   }

   /**
    * Renew Internal certificate
    */
   @ResponseBody
   @RequestMapping(value = "/renew/privatekey", method = RequestMethod.POST, produces = "application/json")
   public ResponseEntity<?> renewPrivateKey(
         HttpServletRequest request, @RequestBody Map<String,String> params) {
      
      // Missing keys leave these values null. A null server is then rejected by isKnownNode with a
      // 400 response.
      String server = params.get("server");
      String store = params.get("store");
      String alias = params.get("alias");
      
      _logger.info("Request to renew " + alias + " cert to " + server + ", store: " + store);
      if (request.getSession().getAttribute(VecsController.VECS_SESSION_ATTRIBUTE) == null) {
         return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
      }
      if (!isKnownNode(server)) {
         return invalidNodeResponse();
      }

      _logger.info("Getting VECS session");
      VecsSessionStore session = (VecsSessionStore) request.getSession()
            .getAttribute(VecsController.VECS_SESSION_ATTRIBUTE);
      String username = session.getUserName();
      String password = session.getPassword();
      boolean result = false;

      // One entry, identified by store and alias, is renewed on the given server, and the
      // service's boolean result is returned as the body.
      result = this.certificateService.renewCertificate(server,store,alias,username,password);

      _logger.info("Renew succesful: " + result);
      return new ResponseEntity<>(result, HttpStatus.OK);
   }
   
   /**
    * Request new certificates for all solution users
    */
   @ResponseBody
   @RequestMapping(value = "/renew/solutionusers", method = RequestMethod.POST, produces = "application/json")
   public ResponseEntity<?> renewdSolutionUserCertificates(
         HttpServletRequest request, @RequestBody Map<String, String> params) {

      ArrayList<String> solutionUserStores = null;

      String server = params.get("server");
      _logger.info("Request to renew all solution user certs on " + server);
      if (request.getSession().getAttribute(VecsController.VECS_SESSION_ATTRIBUTE) == null) {
         return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
      }
      if (!isKnownNode(server)) {
         return invalidNodeResponse();
      }

      _logger.info("Getting VECS session");
      VecsSessionStore session = (VecsSessionStore) request.getSession()
            .getAttribute(VecsController.VECS_SESSION_ATTRIBUTE);
      String username = session.getUserName();
      String password = session.getPassword();

      _logger.info("Getting Solution user stores.");
      solutionUserStores = this.certificateService
            .getSolutionUserStores(server, session.getUserName(), session.getPassword());

      // Starts at true, so a node with no solution-user stores, or with only empty stores, reports
      // success without renewing anything.
      Boolean result = true;
      _logger.info("Getting Solution user certs:");
      for (String item : solutionUserStores) {
         _logger.info("Enumerating store: " + item);
         List<VecsEntry> entries = this.certificateService.enumerateEntries(
               item, VecsEntryInfoLevel.ENTRY_INFO_LEVEL_2, server, session.getUserName(), session.getPassword());
         
         _logger.info("after enumerating" + entries);
         for (VecsEntry entry : entries){
               _logger.info("Renewing " + entry.alias);
               // The non-short-circuit &= keeps going after a failure, so every entry is still
               // attempted. For example, three renewals returning true, false and true give true,
               // then false, then false. The final result is false, but all three entries were
               // processed.
               result &= this.certificateService.renewCertificate(
               server, item, entry.alias, username, password);
         }
      }

      return new ResponseEntity<>(result, HttpStatus.OK);

   }
}
