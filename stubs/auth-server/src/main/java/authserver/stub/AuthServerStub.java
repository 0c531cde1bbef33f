package authserver.stub;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Stand-in for the auth server that the service calls (users, groups, tokens, teams), for running
 * the service on this machine. Every call but the token ones needs a bearer token that this
 * stand-in issued; a missing or revoked one gets FAILURE "Authentication Failure".
 */
@SpringBootApplication
public class AuthServerStub implements WebMvcConfigurer {

  static final String CALLER = "caller";

  private final Store store;
  private final ObjectMapper objectMapper;

  public AuthServerStub(Store store, ObjectMapper objectMapper) {
    this.store = store;
    this.objectMapper = objectMapper;
  }

  public static void main(String[] args) {
    SpringApplication.run(AuthServerStub.class, args);
  }

  @Override
  public void addInterceptors(InterceptorRegistry registry) {
    registry.addInterceptor(new HandlerInterceptor() {
      @Override
      public boolean preHandle(HttpServletRequest request, HttpServletResponse response,
          Object handler) throws Exception {
        String authorization = request.getHeader(HttpHeaders.AUTHORIZATION);
        Store.User caller = authorization == null || !authorization.startsWith("Bearer ")
            ? null : store.tokenUser(authorization.substring("Bearer ".length()));
        if (caller == null) {
          response.setContentType(MediaType.APPLICATION_JSON_VALUE);
          objectMapper.writeValue(response.getOutputStream(), Reply.fail("Authentication Failure"));
          return false;
        }
        request.setAttribute(CALLER, caller);
        return true;
      }
    }).addPathPatterns("/user", "/user/**", "/user-name", "/user-name-category",
        "/user-permission", "/user-permission-multiple-groups", "/group", "/um/**",
        "/session-reset-user");
  }
}
