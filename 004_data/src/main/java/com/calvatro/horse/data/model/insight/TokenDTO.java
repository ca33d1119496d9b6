package com.calvatro.horse.data.model.insight;

/**
 * Login answer: the token every later request sends.
 */
public class TokenDTO {
    private String token;

    public String getToken() {
        return token;
    }
}
