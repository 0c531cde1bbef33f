/*
 * Unchecked exception that carries the last response of a failed attempt, so a retry loop can stop
 * that attempt and still return its response.
 */
package com.dortavik.oauth2.resource.service.impl;

import com.dortavik.oauth2.resource.controller.Response;

class RetryException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final Response<?> lastResp;

  public RetryException(final Response<?> lastResp) {
    this.lastResp = lastResp;
  }

  public Response<?> getLastResp() {
    return lastResp;
  }


}
