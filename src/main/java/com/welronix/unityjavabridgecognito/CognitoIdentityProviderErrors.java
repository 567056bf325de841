/*
 * Error codes 0 to 6, each tied to a name.
 */
package com.welronix.unityjavabridgecognito;

public enum CognitoIdentityProviderErrors
{
		NO_ERROR(0),
		CONFIGURATION_ERROR(1),
		USER_CANCELED(2),
		NETWORK_ERROR(3),
		USAGE_ERROR(4),
		INTERNAL_ERROR(5),
		AUTHENTICATION_ERROR(6);

	/**
	 * CODE is stored explicitly, so reordering the constants would not change their numbers.
	 */
	public final int CODE;

	private CognitoIdentityProviderErrors(final int integerCode)
	{
		CODE = integerCode;
	}

}
