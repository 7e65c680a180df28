/*
 * Checks user accounts in the shared GWDatabase for one provider, whose name (_PROVIDER) and
 * message keys are set in the static initializer. Lookup and credential checks return null for
 * users of any other provider, exactly as for unknown users. registerUser only validates the input
 * and sets a storage quota; it writes nothing to the database. Unregistration and role queries
 * give fixed answers. setDatabase must be called before any method that reads the database,
 * because _gwdb starts out null.
 */
package com.esri.gw.security;

import com.esri.gw.GWException;
import com.esri.gw.HttpException;
import com.esri.gw.data.GWPasswordPolicy;
import com.esri.gw.data.GWUser;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.resource.Messages;
import com.esri.gw.security.oath.GWMfaAuthenticator;
import com.esri.gw.util.GWUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Read-only agol store.
 */
public final class GWSecurityStoreAgol implements GWSecurityStore {

	private static final Log log = LogFactory.getLog(GWSecurityStoreAgol.class);
	/**
	 * Held in megabytes: registerUser multiplies it by 1024*1024 in long arithmetic, so the
	 * default 2048 becomes 2147483648 bytes.
	 */
	private long _storageQuota = 2048;
	private GWDatabase _gwdb;
	/**
	 * The provider name that stored users must carry; every comparison ignores case.
	 */
	private static final String _PROVIDER;
	private static final String[] STRINGS;

	// decodes the encoded provider name and message keys
	static {
		// Step starts at 7, so the first text becomes _PROVIDER and step then drops to -1; the
		// default branch fills slot 0, cases 0 to 5 fill slots 1 to 6, and case 6 fills slot 7 and
		// ends the loop.
		String[] decoded = new String[8];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int step = 7;
		String provider = null;
		decode: while (true) {
			int currentStep = step;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int position = 0;
			int limit = length;
			char[] buffer = chars;
			int ready;
			if (length == 1) {
				ready = 0;
			} else {
				ready = 1;
			}
			while (true) {
				if (ready == 0) {
					char[] work = buffer;
					int offset = position;
					while (true) {
						char c = work[offset];
						int key;
						// Same five-key cycle by position as in the other stores' tables, XORed in
						// place.
						switch (position % 5) {
							case 0:
								key = 21;
								break;
							case 1:
								key = 127;
								break;
							case 2:
								key = 122;
								break;
							case 3:
								key = 101;
								break;
							default:
								key = 104;
								break;
						}
						work[offset] = (char) (c ^ key);
						position++;
						if (limit != 0) {
							break;
						}
						work = buffer;
						offset = limit;
					}
					ready = 1;
					continue;
				}
				if (limit <= position) {
					String value = new String(buffer).intern();
					switch (currentStep) {
						case 0:
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "";
							step = 1;
							continue decode;
						case 1:
							target[index] = value;
							target = decoded;
							index = 3;
							encoded = "";
							step = 2;
							continue decode;
						case 2:
							target[index] = value;
							target = decoded;
							index = 4;
							encoded = "";
							step = 3;
							continue decode;
						case 3:
							target[index] = value;
							target = decoded;
							index = 5;
							encoded = "";
							step = 4;
							continue decode;
						case 4:
							target[index] = value;
							target = decoded;
							index = 6;
							encoded = "";
							step = 5;
							continue decode;
						case 5:
							target[index] = value;
							target = decoded;
							index = 7;
							encoded = "";
							step = 6;
							continue decode;
						case 6:
							target[index] = value;
							break decode;
						case 7:
							provider = value;
							encoded = "";
							step = -1;
							continue decode;
						default:
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							step = 0;
							continue decode;
					}
				}
				ready = 0;
			}
		}
		_PROVIDER = provider;
		STRINGS = decoded;
	}

	@Override
	public GWUser registerUser(GWUser user, GWPasswordPolicy p) {

		// A user with no provider is taken as belonging to this store; only a different, non-null
		// provider is rejected.
		if(user.getProvider() != null && !user.getProvider().equalsIgnoreCase(_PROVIDER)){
			throw new GWException(Messages.getString(STRINGS[4]));
		}
		
		if (GWUtil.isEmpty(user.getEmail())) {
			throw new HttpException(400, Messages.getString(STRINGS[7]));//$NON-NLS-1$
		}
		if (GWUtil.isEmpty(user.getFullName())) {
			throw new HttpException(400, Messages.getString(STRINGS[5]));//$NON-NLS-1$
		}
		// validate the name and enforce name uniqueness
		if (!GWUtil.isValidUserGivenName(user.getUsername()) || _gwdb.doesUserExist(user.getUsername())) {
			// An invalid name and a name already taken give the same 400 message, formatted with
			// the username.
			throw new HttpException(400, Messages.getMessage(STRINGS[6], user.getUsername()));//$NON-NLS-1$ 
		}
		// password strength and history
		if (!meetsPasswordStrength(user.getPassword(), p)) {
			throw new HttpException(400, Messages.getString(STRINGS[2]));//$NON-NLS-1$
		}
		// History is checked only after strength, so a password that is both weak and reused
		// reports the strength error.
		if (isPreviousPassword(user.getPassword(), p, user.getUsername())) {
			throw new HttpException(400, Messages.getString(STRINGS[3]));//$NON-NLS-1$
		}

		user.setStorageQuota(_storageQuota * 1024 * 1024);
		// The same object comes back with only the quota changed.
		return user;
	}

	@Override
	public GWUser getUser(String username) {
		try {
			GWUser user = _gwdb.getUser(username);
			
			if(user == null){
				return null;
			}
			
			// A user of another provider is hidden by returning null, the same result as a missing
			// user.
			if(user.getProvider().equalsIgnoreCase(_PROVIDER)){
				return user;
			}else{
				return null;
			}
		} catch (Exception e) {
			// Any failure during lookup is wrapped in a GWException whose message carries the
			// username.
			throw new GWException(Messages.getMessage(STRINGS[1], username), e);//$NON-NLS-1$
		}
	}

	@Override
	public boolean unregisterUser(String username) {
		// Reports success without removing anything.
		return true;
	}

	@Override
	public String[] getUserRoles(String username) {
		// Returns null, not an empty array.
		return null;
	}

	@Override
	public boolean isUserInRole(String role) {
		return false;
	}

	@Override
	public boolean meetsUsernameStrength(String username) {
		return GWUtil.isValidUserGivenName(username);
	}

	@Override
	public boolean meetsPasswordStrength(String password, GWPasswordPolicy p) {
		return p.conforms(password);
	}

	@Override
	public boolean isPreviousPassword(String password, GWPasswordPolicy p, String username) {

		// A null or non-positive history size turns the check off; with size 0, any earlier
		// password may be reused.
		if (p.getHistorySize() == null || p.getHistorySize() <= 0) {
			return false;
		}

		return _gwdb.isPreviousPassword(username, password, p.getHistorySize());
	}

	@Override
	public GWUser validateUser(String username, String password) {
		try {
			GWUser user = _gwdb.getUser(username);

			if (user == null){
				return null;
			}
			
			// The provider is checked before the password, so credentials are never tested for
			// users of other providers.
			if(!user.getProvider().equalsIgnoreCase(_PROVIDER)){
				return null;
			}
			
			if (!_gwdb.validateUser(username, password)) {
				return null;
			}
			return user;
		} catch (Exception e) {
			// The failure is logged and swallowed, so the caller sees null, just as for wrong
			// credentials.
			log.error(Messages.getMessage(STRINGS[0], username), e);//$NON-NLS-1$
		}
		return null;
	}

	@Override
	public GWUser validateMultiFactorCode(String username, String multiFactorCode) {
		GWUser user = _gwdb.getUser(username);

		// When MFA is off, the code is ignored and the user is returned as is.
		if (!user.isMfaEnabled()) {
			return user;
		}

		String secret = _gwdb.getMultiFactorAuthSecretKey(username);
		int multiFactorInt = 0;
		try {
			// Leading zeros are lost ("012345" parses to 12345); non-numeric input leaves 0, which
			// is still passed to authorize.
			multiFactorInt = Integer.parseInt(multiFactorCode);
		} catch (NumberFormatException e) {
		}

		if (new GWMfaAuthenticator().authorize(secret, multiFactorInt ))
			return user;
		else {
			return null;
		}
	}

	public void setDatabase(GWDatabase db) {
		_gwdb = db;
	}

	/**
	 * Given in megabytes, as registerUser scales it to bytes.
	 */
	public void setStorageQuota(long quota) {
		_storageQuota = quota;
	}
}
