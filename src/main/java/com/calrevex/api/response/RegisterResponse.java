package com.calrevex.api.response;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of userSignUp: status, and on failure the messages per form field in result.
 */
public final class RegisterResponse {

    private String status;
    private RegisterResponseFail result;

    public String getStatus() {
        return status;
    }

    public RegisterResponseFail getResult() {
        return result;
    }

    public void setResult(RegisterResponseFail result) {
        this.result = result;
    }

    /**
     * Messages per form field; a field the server leaves out keeps an empty list.
     */
    public static class RegisterResponseFail {

        private List<String> email = new ArrayList<String>();
        private List<String> username = new ArrayList<String>();
        private List<String> password = new ArrayList<String>();

        public List<String> getEmail() {
            return email;
        }

        public List<String> getUsername() {
            return username;
        }

        public List<String> getPassword() {
            return password;
        }
    }
}
