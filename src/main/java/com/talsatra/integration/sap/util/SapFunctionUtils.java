package com.talsatra.integration.sap.util;

import com.talsatra.integration.core.credentials.CredentialsConfiguration;
import com.talsatra.integration.sap.SapConnection;
import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.collect.ImmutableMap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class SapFunctionUtils {

	// Keys
	private static final String USERNAME_ATTRIBUTE_KEY = "username";
	private static final String PASSWORD_ATTRIBUTE_KEY = "password";
	private static final String SAPROUTER_HOST = "/H/";
	private static final String SAPROUTER_SERVICEPORT = "/S/";
	private static final String SAPROUTER_PASSWORD_NEW = "/W/";
	private static final String SAPROUTER_PASSWORD_OLD = "/P/";
	/**
	 * Everything from the first /S/, /W/ or /P/ onward is cut off, leaving only the host of one
	 * router hop.
	 */
	private static final String SAPROUTER_REGEX = "(/S/|/W/|/P/).*";

	private static final Pattern pattern = Pattern.compile(SAPROUTER_REGEX);

	public static SapConnection getSAPConnection(SecureCredentialsStore scs, String externalSystemKey, boolean perUserCredentials, String client, String hostname, String systemNumber, String talsatraUsername, TypedValue connectionProperties) {

		// A null or empty hostname is passed on unresolved.
		if (null != hostname && !hostname.isEmpty()) {
			hostname = SapFunctionUtils.resolveHostInSAPRouterString(hostname);
		}		
		
		final ImmutableMap<String, String> secureCredentials = CredentialsConfiguration
				.getCredentialsForSystem(scs, externalSystemKey, perUserCredentials, new String[]{USERNAME_ATTRIBUTE_KEY, PASSWORD_ATTRIBUTE_KEY});
		
		// Either value is null if the store has no such attribute, and setDestinationProperties
		// then fails on it.
		final String username = secureCredentials.get(USERNAME_ATTRIBUTE_KEY);
		final String password = secureCredentials.get(PASSWORD_ATTRIBUTE_KEY);
		
		return new SapConnection(
				username,
				password,
				talsatraUsername,
				client,
				hostname,
				systemNumber,
				externalSystemKey,
				perUserCredentials,
				connectionProperties
		);
		
	}

	/**
	 * Transforms an errorCode object into a TypedValue dictionary.
	 *
	 * @param errorCode Talsatra errorCode object
	 * @return error as a TypedValue CDT
	 */
	public static TypedValue exception2TypedValue(ErrorCode errorCode) {
		// Same layout as GenericConverterUtil.errorCode2TypedValue; change both together.
		TypedValue result = null;

		final Map<TypedValue, TypedValue> map = new LinkedHashMap<TypedValue, TypedValue>();
		map.put(new TypedValue(TalsatraTypeLong.STRING, "category"), new TypedValue(TalsatraTypeLong.INTEGER, Integer.valueOf(errorCode.getCategory())));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "namespace"), new TypedValue(TalsatraTypeLong.INTEGER, Integer.valueOf(errorCode.getNamespace())));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "detail"), new TypedValue(TalsatraTypeLong.INTEGER, Integer.valueOf(errorCode.getDetail())));

		result = new TypedValue(TalsatraTypeLong.DICTIONARY, map);

		return result;
	}

	/**
	 * Converts a hostname to a host address; returns the hostname unchanged if it cannot be resolved.
	 * @param hostname the host name
	 * @return the host address as string
	 */
	static String getHostAddress(final String hostname) {
		String hostAddress = null;
		try {
			// A literal IP address is returned as is, without a lookup.
			final InetAddress address = InetAddress.getByName(hostname);
			hostAddress = address.getHostAddress();
		} catch (final UnknownHostException uhe) {
			hostAddress = hostname;
		}
		return hostAddress;
	}

	/**
	 * Processes the hostname where there are several hostnames, returns the resolved hostname
	 *      /H/203.0.113.9/H/host123/S/3299/W/asabc10/H/203.0.113.12
	 * Each host in the string is resolved.
	 *
	 * @param hostname contains the SAP Router string that is inputted from field; this method will resolve the host
	 */
	static String resolveHostInSAPRouterString(String hostname) {
		if(hostname.startsWith(SAPROUTER_HOST)) {
			// Because the string starts with /H/, the first element is empty and is skipped. For
			// example, /H/host1/S/3299/H/host2 splits into "", host1/S/3299 and host2.
			final String[] saprouterStringArray = hostname.split(SAPROUTER_HOST, -1);
			String saprouterHostString = null;
			for (int i = 0; i < saprouterStringArray.length; i++) {
				final String saprouterString = saprouterStringArray[i];
				if (!saprouterString.isEmpty()) {
					saprouterHostString = matchHostString(saprouterString);
					// resolve the hostname to IP address
					saprouterStringArray[i] = getHostAddress(saprouterHostString) + saprouterString.substring(saprouterHostString.length());
				}
			}
			hostname = String.join(SAPROUTER_HOST, saprouterStringArray);
		} else {
			hostname = getHostAddress(hostname);
		}
		return hostname;
	}

	/**
	 * Given a part of a saprouter string as input, return the host before the first '/Id/'
	 * where 'Id' identifies a field of {S (service port), W (new format password),
	 * or P (deprecated password) }.
	 *
	 * Example string input:
	 *	host123/S/3299/W/asabc10
	 *
	 * Returns:
	 *	host123
	 * @param saprouterString value that is part of the saprouter string
	 */
	private static String matchHostString(String saprouterString) {
		// Splits the saprouter string on the three choices so the first part is the hostname
		return pattern.split(saprouterString)[0];
	}

	/**
	 * Check to see if the property passed in is a valid CDT
	 * @param connectionProperties TypedValue CDT type
	 * @return whether the value is valid
	 *
	 * Valid values are a Dictionary, an empty String, or an empty list
	 */
	public static boolean isValidDictionary(TypedValue connectionProperties) {
		// A null argument throws NullPointerException. A non-empty list, a non-empty string or any
		// other type is invalid.
		boolean isValid = true;
		// Any
		if (connectionProperties.getInstanceType().equals(TalsatraTypeLong.LIST_OF_VARIANT)
				|| connectionProperties.getInstanceType().equals(TalsatraTypeLong.LIST_OF_STRING)) {
			Object[] object = (Object[]) connectionProperties.getValue();
			if (object.length != 0) {
				isValid = false;
			}
		// Dictionary or String
		} else if (connectionProperties.getInstanceType().equals(TalsatraTypeLong.DICTIONARY) || connectionProperties.getInstanceType().equals(TalsatraTypeLong.STRING)) {
			// Dictionary
			if (!connectionProperties.getInstanceType().equals(TalsatraTypeLong.DICTIONARY)) {
				// String
				if (connectionProperties.getInstanceType().equals(TalsatraTypeLong.STRING) && !connectionProperties.getValue().toString().isEmpty()) {
					isValid = false;
				}
			}
			// Not a valid type
		} else {
			isValid = false;
		}

		return isValid;
	}
}
