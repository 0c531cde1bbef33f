/*
 * Generic result envelope for the endpoints. It holds a payload of type T, a SUCCESS or FAILURE
 * status and a message, each in a mutable field with a getter and setter.
 */
package com.dortavik.oauth2.resource.controller;

public class Response <T> {

    private T response;

    public void setResponse(T response) {
        this.response = response;
    }

    public void setStatus(RequestStatus status) {
        this.status = status;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public T getResponse() {
        return response;
    }

    public RequestStatus getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private RequestStatus status;

    private String errorMessage;

    /**
     * The no-argument constructor leaves all three fields null, so the status stays unset until
     * setStatus is called.
     */
    public Response() {

    }

    public Response(T data, RequestStatus requestStatus, String message) {
        this.response = data;
        this.status = requestStatus;
        this.errorMessage = message;
    }

    public static enum RequestStatus {

        SUCCESS, FAILURE;
    }

}
