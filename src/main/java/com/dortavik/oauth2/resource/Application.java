/*
 * Starts the Spring Boot application. Component scanning keeps Spring Boot's own TypeExcludeFilter
 * and also drops UserController, along with any class assignable to it, because ASSIGNABLE_TYPE
 * matches subclasses as well.
 */
package com.dortavik.oauth2.resource;

import com.dortavik.oauth2.resource.controller.UserController;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.TypeExcludeFilter;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;

/**
 * UserController maps the same routes as SsoUserController, so it stays out of the scan.
 */
@SpringBootApplication
@ComponentScan(excludeFilters = {
    @ComponentScan.Filter(type = FilterType.CUSTOM, classes = TypeExcludeFilter.class),
    @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = UserController.class)})
public class Application {

  public static void main(String[] args) {
    // run builds and refreshes the context from this class's scan and auto-configuration, then
    // returns with the application running.
    SpringApplication.run(Application.class, args);
  }
}
