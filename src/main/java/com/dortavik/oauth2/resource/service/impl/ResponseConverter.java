/*
 * Turns raw maps and untyped Response wrappers into typed Response objects, copying status and
 * error message and reshaping the payload with the injected ObjectMapper. The string converters
 * reduce a payload to a single string: from a map they pick a known key in priority order, and
 * from a list they use only its first element. The generic converters map the payload onto a given
 * class, or onto a list of that class. The only shared state is the mapper, so the methods can be
 * called in any order.
 */
package com.dortavik.oauth2.resource.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.oauth2.resource.controller.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component public class ResponseConverter {

  private static final Logger log = LoggerFactory.getLogger(ResponseConverter.class);

  @Autowired @Qualifier("ssoServiceObjectMapper") private ObjectMapper objectMapper;

  /**
   * When both keys are present, user_name wins and the error is ignored; when neither is present,
   * neither status nor payload is set.
   */
  Response<String> convert(Map responseObject) {
    Response<String> response = new Response<>();
    if (responseObject.containsKey("user_name")) {
      response.setResponse(responseObject.get("user_name").toString());
      response.setStatus(Response.RequestStatus.SUCCESS);
    } else if (responseObject.containsKey("error")) {
      response.setErrorMessage(responseObject.get("error").toString());
      response.setStatus(Response.RequestStatus.FAILURE);
    }
    return response;
  }

  public Response<String> convert(Response responseObject) {
    Response<String> response = new Response<>();
    response.setStatus(responseObject.getStatus());
    response.setErrorMessage(responseObject.getErrorMessage());
    // Only a SUCCESS payload is reshaped; any other status returns with just the status and error
    // message copied.
    if (responseObject.getStatus().equals(Response.RequestStatus.SUCCESS)) {
      Object responseObj = responseObject.getResponse();
      if (responseObj == null) {
        return response;
      }
      Map responseMap;
      if (responseObj instanceof Map) {
        // Converting through the mapper gives a plain Map, whatever Map type the payload held.
        responseMap = objectMapper.convertValue(responseObj, Map.class);
      } else if (responseObj instanceof List) {
        // An empty list leaves the payload null, as a null payload does.
        if (((List) responseObj).isEmpty()) {
          return response;
        }
        // only the first element of a list response is considered
        responseObj = objectMapper.convertValue(responseObj, List.class).get(0);
        if (responseObj instanceof Map) {
          responseMap = objectMapper.convertValue(responseObj, Map.class);
        } else {
          // A non-map first element, such as a string or number, is passed through as its string
          // form.
          response.setResponse(responseObj.toString());
          return response;
        }
      } else {
        response.setResponse(responseObj.toString());
        return response;
      }
      // Keys are checked in priority order: {"user_name":"ann","name":"A"} yields "ann", and a map
      // with none of the three keys yields "NA".
      if (responseMap.containsKey("access_token")) {
        response.setResponse(responseMap.get("access_token").toString());
      } else if (responseMap.containsKey("user_name")) {
        response.setResponse(responseMap.get("user_name").toString());
      } else if (responseMap.containsKey("name")) {
        response.setResponse(responseMap.get("name").toString());
      } else {
        response.setResponse("NA");
      }
    }
    return response;
  }

  <T> Response<T> convertTo(Response responseObject, Class<T> classType) {
    Response<T> response = new Response<>();
    response.setStatus(responseObject.getStatus());
    response.setErrorMessage(responseObject.getErrorMessage());
    Object responseObj = responseObject.getResponse();
    if (responseObj != null) {
      // Jackson throws IllegalArgumentException if the payload cannot be mapped onto classType.
      T object = objectMapper.convertValue(responseObj, classType);
      response.setResponse(object);
    }
    return response;
  }

  <T> Response<List<T>> convertListTo(Response responseObject, Class<T> classType) {
    Response<List<T>> response = new Response<>();
    response.setStatus(responseObject.getStatus());
    response.setErrorMessage(responseObject.getErrorMessage());
    // Each element of the payload is converted to classType and collected into an ArrayList.
    List<T> responseList = objectMapper.convertValue(responseObject.getResponse(),
        objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, classType));
    response.setResponse(responseList);
    return response;
  }

  <T> Response<List<T>> convertList(Response responseObject, Class<T> classType) {
    Response<List<T>> response = new Response<>();
    response.setStatus(responseObject.getStatus());
    response.setErrorMessage(responseObject.getErrorMessage());
    // Same conversion as convertListTo, step for step.
    List<T> responseList = objectMapper.convertValue(responseObject.getResponse(),
        objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, classType));
    response.setResponse(responseList);
    return response;
  }

}
