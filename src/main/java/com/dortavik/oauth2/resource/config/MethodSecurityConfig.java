/*
 * Turns on annotation-driven method security with pre and post expressions and class-based
 * proxies, and supplies an OAuth2-aware expression handler so those expressions can test the
 * caller's OAuth2 client and scopes.
 */
package com.dortavik.oauth2.resource.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.security.access.expression.method.MethodSecurityExpressionHandler;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.method.configuration.GlobalMethodSecurityConfiguration;
import org.springframework.security.oauth2.provider.expression.OAuth2MethodSecurityExpressionHandler;

@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true, proxyTargetClass = true)
public class MethodSecurityConfig extends GlobalMethodSecurityConfiguration {

  @Override
  protected MethodSecurityExpressionHandler createExpressionHandler() {
    // Spring uses this handler when it evaluates method security annotations, and it is what lets
    // OAuth2 expressions such as scope checks resolve.
    return new OAuth2MethodSecurityExpressionHandler();
  }
}
