package org.scribe.oauth;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.services.SignatureService;

/**
 * Validates the response from network call.
 */
public abstract class ResponseValidator {
	/**
	 * @return true if the response is ok
	 */
	public abstract boolean validate(Token token, String apiSecret, OAuthRequest request, 
			Response response, SignatureService sigServ);
}
