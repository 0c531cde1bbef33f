/*
 * Starts the full context through AuthServerMockTest and checks the component scan. It expects
 * exactly one SsoUserController bean, no UserController bean, and a running Hazelcast member.
 */
package com.dortavik.oauth2.resource;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortavik.oauth2.resource.controller.SsoUserController;
import com.dortavik.oauth2.resource.controller.UserController;
import com.hazelcast.core.HazelcastInstance;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

class ApplicationTest extends AuthServerMockTest {

  @Autowired
  private ApplicationContext context;

  @Test
  void startsWithSsoUserControllerAndAHazelcastMember() {
    assertThat(context.getBeansOfType(SsoUserController.class)).hasSize(1);
    // getBeansOfType also counts subclasses, so an empty result means the exclude filter removed
    // UserController and everything assignable to it.
    assertThat(context.getBeansOfType(UserController.class)).isEmpty();
    assertThat(context.getBean(HazelcastInstance.class).getLifecycleService().isRunning()).isTrue();
  }
}
