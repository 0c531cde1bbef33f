/*
 * Publishes the web security authentication manager as a bean and gives it an injected
 * authentication manager as its parent. Because this builder adds no providers or users of its
 * own, authentication requests that reach it are handed on to that parent.
 */
package com.dortavik.oauth2.resource.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;

@Configuration
@EnableWebSecurity
public class SecurityConfig extends WebSecurityConfigurerAdapter {

  /**
   * The injected manager must be resolvable from the context before configure runs, since the
   * builder takes it as its parent.
   */
  @Autowired private AuthenticationManager authenticationManager;

  /**
   * Exposing the adapter's manager as a bean lets other beans inject and authenticate through it.
   */
  @Override
  @Bean
  public AuthenticationManager authenticationManagerBean() throws Exception {
    return super.authenticationManagerBean();
  }

  @Override
  protected void configure(AuthenticationManagerBuilder auth) {
    // Only the parent is set here.
    auth.parentAuthenticationManager(authenticationManager);
  }

}
