/*
 * Tests ResponseConverter, which reduces a Response holding a map, list or plain value to a
 * Response<String>. It also turns a check-token map into a Response whose status comes from the
 * map's keys. payloadOf wraps a value in a SUCCESS Response and returns only the converted
 * payload.
 */
package com.dortavik.oauth2.resource.service.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortavik.oauth2.resource.controller.Response;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class ResponseConverterTest {

  private final ResponseConverter converter = new ResponseConverter();

  ResponseConverterTest() {
    // The converter is built with new rather than by Spring, so its objectMapper field is set by
    // reflection, and the field name here must match the class.
    ReflectionTestUtils.setField(converter, "objectMapper", new ObjectMapper());
  }

  private String payloadOf(Object response) {
    return converter.convert(new Response<>(response, Response.RequestStatus.SUCCESS, null))
        .getResponse();
  }

  @Test
  void aMapGivesItsAccessTokenThenUserNameThenNameElseNa() {
    // access_token wins over user_name, which wins over name. A map with none of them gives "NA".
    assertThat(payloadOf(Map.of("access_token", "t", "user_name", "u", "name", "n"))).isEqualTo("t");
    assertThat(payloadOf(Map.of("user_name", "u", "name", "n"))).isEqualTo("u");
    assertThat(payloadOf(Map.of("name", "n"))).isEqualTo("n");
    assertThat(payloadOf(Map.of("cn", "c"))).isEqualTo("NA");
  }

  @Test
  void aListGivesItsFirstElementAndOtherValuesTheirText() {
    // A list is reduced to its first element by the same rules, so the first map gives "first". An
    // empty list gives null, and any other value gives its text, so 42 becomes "42".
    assertThat(payloadOf(List.of(Map.of("name", "first"), Map.of("name", "second"))))
        .isEqualTo("first");
    assertThat(payloadOf(List.of("first", "second"))).isEqualTo("first");
    assertThat(payloadOf(List.of())).isNull();
    assertThat(payloadOf(42)).isEqualTo("42");
  }

  @Test
  void aFailureKeepsItsStatusAndMessageButNoPayload() {
    // The payload is dropped on FAILURE even though the map has a usable name.
    Response<String> response = converter.convert(
        new Response<>(Map.of("name", "n"), Response.RequestStatus.FAILURE, "Authentication Failure"));

    assertThat(response.getStatus()).isEqualTo(Response.RequestStatus.FAILURE);
    assertThat(response.getErrorMessage()).isEqualTo("Authentication Failure");
    assertThat(response.getResponse()).isNull();
  }

  @Test
  void aCheckTokenMapGivesTheUserNameOrTheError() {
    // user_name wins over error. Error alone gives FAILURE with its text, and a map with neither
    // leaves the status null.
    Response<String> user = converter.convert(Map.of("user_name", "maya", "error", "ignored"));
    Response<String> error = converter.convert(Map.of("error", "invalid_token"));

    assertThat(user.getStatus()).isEqualTo(Response.RequestStatus.SUCCESS);
    assertThat(user.getResponse()).isEqualTo("maya");
    assertThat(error.getStatus()).isEqualTo(Response.RequestStatus.FAILURE);
    assertThat(error.getErrorMessage()).isEqualTo("invalid_token");
    assertThat(converter.convert(Map.of("active", true)).getStatus()).isNull();
  }
}
