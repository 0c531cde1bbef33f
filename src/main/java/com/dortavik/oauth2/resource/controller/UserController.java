/*
 * Exposes HTTP endpoints for user identity and account operations. The /user endpoint takes the
 * caller's Principal and, when it is an OAuth2Authentication, flattens it into the private UserDTO
 * with name, authorities, scope, client id and selected request parameters. The other endpoints
 * bind query parameters or JSON bodies, hand them to the injected SsoService and return its result
 * directly. The exception is revoke-token, which returns nothing. Only the two email-update
 * endpoints catch exceptions, turning them into a FAILURE Response with a null payload and the
 * exception message.
 */
package com.dortavik.oauth2.resource.controller;

import com.dortavik.oauth2.resource.enums.LoginUserType;
import com.dortavik.oauth2.resource.model.CreateUserBody;
import com.dortavik.oauth2.resource.model.UpdateGroupBody;
import com.dortavik.oauth2.resource.service.SsoService;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@RestController
@EnableWebMvc
public class UserController {

    @Autowired
    private SsoService ssoService;

    /**
     * No HTTP method is fixed here, so any method reaches this endpoint. With no principal on the
     * request the argument is null, the instanceof test fails and null is returned.
     */
    @RequestMapping("/user")
    @ResponseBody
    public Object user(Principal user) {
        if (user instanceof OAuth2Authentication) {
            return convert((OAuth2Authentication) user);
        } else {
            return user;
        }
    }

    /**
     * Reads the name and authorities from the authentication and the scope, client id and
     * parameters from its stored OAuth2Request. Authorities are copied into a new list of plain
     * strings, so the result carries authority names rather than GrantedAuthority objects.
     */
    private UserDTO convert(OAuth2Authentication user) {
        UserDTO userDto = new UserDTO();
        userDto.setUser_name(user.getName());
        List<String> authorities = new ArrayList<String>();
        for (GrantedAuthority each : user.getAuthorities()) {
            authorities.add(each.getAuthority());
        }
        userDto.setAuthorities(authorities);
        userDto.setScope(user.getOAuth2Request().getScope());
        userDto.setClient_id(user.getOAuth2Request().getClientId());
        userDto.setAuthenticated(user.isAuthenticated());
        // These are the parameters of the original authorization request. Each profile field below
        // is set only when its key is present, so a request carrying email and ou but no mobile
        // yields a DTO whose mobile is null.
        Map<String, String> map = user.getOAuth2Request().getRequestParameters();
        if (map.containsKey("ou")) {
            userDto.setOu(map.get("ou"));
        }
        if (map.containsKey("email")) {
            userDto.setEmail(map.get("email"));
        }
        if (map.containsKey("mobile")) {
            userDto.setMobile(map.get("mobile"));
        }
        if (map.containsKey("first_name")) {
            userDto.setFirst_name(map.get("first_name"));
        }
        if (map.containsKey("last_name")) {
            userDto.setLast_name(map.get("last_name"));
        }
        if (map.containsKey("employee_code")) {
            userDto.setEmployee_code(map.get("employee_code"));
        }
        return userDto;
    }

    /**
     * A private, non-static inner class used only as the /user result. Its getter names keep the
     * underscores, so bean-property serialization produces keys such as user_name and client_id.
     */
    private class UserDTO {

        public void setUser_name(String user_name) {
            this.user_name = user_name;
        }

        public void setOu(String ou) {
            this.ou = ou;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public void setFirst_name(String first_name) {
            this.first_name = first_name;
        }

        public void setLast_name(String last_name) {
            this.last_name = last_name;
        }

        public void setEmployee_code(String employee_code) {
            this.employee_code = employee_code;
        }

        public void setAuthorities(List<String> authorities) {
            this.authorities = authorities;
        }

        public void setClient_id(String client_id) {
            this.client_id = client_id;
        }

        public void setScope(Set<String> scope) {
            this.scope = scope;
        }

        public void setAuthenticated(boolean authenticated) {
            this.authenticated = authenticated;
        }

        private String user_name;
        private String ou;
        private String email;
        private String mobile;
        private String first_name;
        private String last_name;
        private String employee_code;
        private List<String> authorities;
        private String client_id;
        private Set<String> scope;
        private boolean authenticated;

        public String getUser_name() {
            return user_name;
        }

        public String getOu() {
            return ou;
        }

        public String getEmail() {
            return email;
        }

        public String getMobile() {
            return mobile;
        }

        public String getFirst_name() {
            return first_name;
        }

        public String getLast_name() {
            return last_name;
        }

        public String getEmployee_code() {
            return employee_code;
        }

        public List<String> getAuthorities() {
            return authorities;
        }

        public String getClient_id() {
            return client_id;
        }

        public Set<String> getScope() {
            return scope;
        }

        public boolean isAuthenticated() {
            return authenticated;
        }

    }

    /**
     * The JSON request body is bound to CreateUserBody, and the service's Response is returned as
     * is.
     */
    @RequestMapping(value = "/create-user", method = RequestMethod.POST)
    @ResponseBody
    public Response<String> createUser(@RequestBody CreateUserBody createUserBody) {
        return ssoService.createUser(createUserBody);
    }

    /**
     * Reuses CreateUserBody as the update payload with PUT. Which fields are matched or changed is
     * decided by SsoService.updateUser.
     */
    @RequestMapping(value = "/update-user", method = RequestMethod.PUT)
    @ResponseBody
    public Response<String> updateUser(@RequestBody CreateUserBody createUserBody) {
        return ssoService.updateUser(createUserBody);
    }

    /**
     * No HTTP method is fixed here. The three parameters are required by default, so a request
     * missing any of them is rejected before this method runs.
     */
    @RequestMapping("/check-user")
    @ResponseBody
    public Response<String> checkUserExisting(@RequestParam String username, @RequestParam String password, @RequestParam String email){
         return ssoService.checkUserExisting(username, password,email);
    }

    /**
     * Shares its path with removeUserFromGroup. PUT adds the user to the group, and DELETE on the
     * same path removes it.
     */
    @RequestMapping(value = "/user-permission", method = RequestMethod.PUT)
    @ResponseBody
    public Response<String> addUserToGroup(@RequestBody UpdateGroupBody updateGroupBody) {
        return ssoService.addUserToGroup(updateGroupBody);
    }

    /**
     * DELETE with a JSON body. The client must send UpdateGroupBody in the request body, not as
     * query parameters.
     */
    @RequestMapping(value = "/user-permission", method = RequestMethod.DELETE)
    @ResponseBody
    public Response<String> removeUserFromGroup(@RequestBody UpdateGroupBody updateGroupBody) {
        return ssoService.removeUserFromGroup(updateGroupBody);
    }

    /**
     * Credentials arrive as request parameters on a POST, and the token comes back inside the
     * Response payload.
     */
    @RequestMapping(value = "/access-token", method = RequestMethod.POST)
    @ResponseBody
    public Response<String> getUserAccessToken(@RequestParam String username, @RequestParam String password) {
        return ssoService.getUserAccessToken(username, password);
    }

    /**
     * The request parameter is named access_token and is bound to accessToken. No HTTP method is
     * fixed here.
     */
    @RequestMapping("/check-token")
    @ResponseBody
    public Response<String> checkUserAccessToken(@RequestParam(name = "access_token") String accessToken) {
        return ssoService.checkUserAccessToken(accessToken);
    }

    /**
     * Returns void, so the client gets an empty body rather than a Response envelope. Any
     * exception from the service goes to Spring's error handling.
     */
    @RequestMapping(value = "/revoke-token", method = RequestMethod.DELETE)
    @ResponseBody
    public void revokeUserAccessToken(@RequestParam(name = "access_token") String accessToken) {
        ssoService.revokeUserAccessToken(accessToken);
    }

    /**
     * Any exception from the service becomes a FAILURE Response whose message is e.getMessage(),
     * which can itself be null.
     */
    @RequestMapping(value = "/update-email")
    @ResponseBody
    public Response<String> updateEmail(@RequestParam String username, @RequestParam String password, @RequestParam String oldEmail, @RequestParam String newEmail){
         try {
             return ssoService.updateEmail(username, password,oldEmail,newEmail);
         } catch (Exception e) {
             return new Response<>(null, Response.RequestStatus.FAILURE, e.getMessage());
         }
    }

    /**
     * The category parameters are converted from their string form to LoginUserType by enum
     * constant name. An unknown name fails that conversion before the method body runs, so the try
     * block does not catch it.
     */
    @RequestMapping(value = "/update-email-category")
    @ResponseBody
    public Response<String> updateEmailAndCategory(@RequestParam String username, @RequestParam String password, @RequestParam String oldEmail,@RequestParam LoginUserType oldCategory , @RequestParam String newEmail, @RequestParam LoginUserType newCategory){
        try {
            return ssoService.updateEmailAndCategory(username, password, oldEmail, oldCategory ,newEmail, newCategory);
        } catch (Exception e) {
            return new Response<>(null, Response.RequestStatus.FAILURE, e.getMessage());
        }
    }

}
