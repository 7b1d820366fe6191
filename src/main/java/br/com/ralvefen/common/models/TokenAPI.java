package br.com.ralvefen.common.models;

import java.util.Date;

/**
 * OAuth token answer of "oauth/token/".
 */
public class TokenAPI extends Model {

    private String accessToken;
    private String refreshToken;
    private Integer expiresIn;
    // The service sends no creation date: the token counts from when it was read
    private Date creationDate = new Date();

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Integer getExpiresIn() {
        return expiresIn;
    }

    public Date getCreationDate() {
        return creationDate;
    }
}
