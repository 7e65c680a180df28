/*
 * Gives an administrator or super user an encrypted access token for another user. service checks
 * the caller, expects the path impersonate/<username>, and has GWAdmin resolve that user. It then
 * answers with a JSON object holding the token, encrypted with the injected cryptographer.
 */
package com.esri.gw.admin;

import com.esri.gw.GWRequest;
import com.esri.gw.GWRequestHandler;
import com.esri.gw.data.GWUser;
import com.esri.gw.security.AESCryptographer;
import com.esri.gw.security.AccessToken;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.JSONUtil;
import com.esri.gw.util.json.JSONObject;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The admin requests, for administrators and super users only (GWAdmin's checks of the request's user).
 * impersonate/&lt;username&gt;: an access token of that user, marked impersonated.
 */
public class AdminRequestHandler implements GWRequestHandler
{
	protected GWAdmin admin;
	protected AESCryptographer crypto;

	@Override
	public void init()
	{
	}

	@Override
	public void service( HttpServletRequest request, HttpServletResponse response, GWRequest gwRequest ) throws ServletException, IOException
	{
		// Checked before the path is parsed, so a caller without the rights gets forbidden even
		// for a malformed URL.
		GWMacros.throwForbiddenHE( !this.admin.isValidSuperUserOrAdmin( gwRequest.getUsername() ) );
		List<String> tokens = gwRequest.getUriTokens();
		// Case sensitive, unlike other handlers: Impersonate/x or impersonate/x/y fails as an
		// invalid URL.
		GWMacros.throwInvalidUrlHE( tokens.size() != 2 || !"impersonate".equals( tokens.get( 0 ) ) );
		GWUser user = this.admin.impersonate( tokens.get( 1 ) );
		GWMacros.throwInvalidUrlHE( user == null );
		// Built from the target user's own username and session generation, not the caller's. The
		// impersonated flag is set before encrypt runs, so it is in place when the encrypted value
		// is produced.
		AccessToken token = AccessToken.newClassicAccessToken( user.getUsername(), null, user.getSessionGeneration() );
		token.setImpersonated( true );
		JSONObject json = new JSONObject();
		json.put( "", token.encrypt( this.crypto ) );
		JSONUtil.jsonObjectResponse( json, request, response );
	}

	public void setAdmin( GWAdmin admin )
	{
		this.admin = admin;
	}

	public void setCrypto( AESCryptographer crypto )
	{
		this.crypto = crypto;
	}
}
