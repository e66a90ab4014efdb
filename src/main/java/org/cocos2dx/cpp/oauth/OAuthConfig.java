/*
 * Immutable holder for an OAuth base URL, key and secret.
 */
package org.cocos2dx.cpp.oauth;

public class OAuthConfig
{

    private final String baseUrl;
    private final String secret;
    private final String key;

    /**
     * The parameters take key before secret, the reverse of the field order.
     */
    public OAuthConfig(String baseUrl, String key, String secret)
    {
        this.baseUrl = baseUrl;
        this.secret = secret;
        this.key = key;
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }

    public String getSecret()
    {
        return secret;
    }

    public String getKey()
    {
        return key;
    }

}
