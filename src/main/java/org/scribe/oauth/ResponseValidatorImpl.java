/*
 * Implements ResponseValidator so every response passes, whatever token, secret, request or
 * signature service is given.
 */
package org.scribe.oauth;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.services.SignatureService;

public class ResponseValidatorImpl extends ResponseValidator {
	@Override
	public boolean validate(Token token, String apiSecret, OAuthRequest request, 
			Response response, SignatureService sigServ) {
		// No argument is read, so null inputs also yield true.
		return true;
	}

}
