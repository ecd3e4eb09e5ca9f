package com.talsatra.integration.sap.util;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.sap.SapConnection;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Builds the JCo destination properties for a connection and stores them in the shared
 * CustomDestinationDataProvider under a pool name.
 */
public class SAPProviderInfoUtils {

	// Default number of JCo Connections in pool
	private static final String JCO_PEAK_LIMIT = "50";
	private static final String JCO_POOL_CAPACITY = "10";
	private static final String JCO_LANG_EN = "en";

	static final String JCO_CLIENT_MSHOST_TRANSFORMED_KEY = "jco.client.mshost";
	static final String JCO_CLIENT_ASHOST_TRANSFORMED_KEY = "jco.client.ashost";

	/**
	 * Holds the value of every static field of DestinationDataProvider. Transformed
	 * connectionProperties keys are checked against it, so keys that the interface adds are
	 * accepted without code changes.
	 */
	private static Set<String> sapFieldsSet = new HashSet<String>();
	private static final String functionName = "setProviderInfo";
	/**
	 * Static, so each setProviderInfo call overwrites it for all threads; it is used only in the
	 * error raised for illegal keys.
	 */
	private static String externalSystemKey = "";
	private static final String ERROR_DESC = "The connectionProperties parameter contained an invalid property name: ";
	private static final Logger LOG = Logger.getLogger(SAPProviderInfoUtils.class);
	
	// Use reflection to collect the values of the keys declared as static variables in
	// interface DestinationDataProvider.
	static {
		try {
			final Field[] fields = DestinationDataProvider.class.getDeclaredFields();
			for (final Field f : fields) {
				if (Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					if (f.isAccessible()) {
						final String yourString = f.get(null).toString();
						sapFieldsSet.add(yourString);
					}
				}
			}
		} catch (final IllegalAccessException e) {
			throw new ConnectorRuntimeException("Unable to access", e);
		}
	}
	
	public static synchronized void setProviderInfo(SapConnection connection, String poolName) {
		
		externalSystemKey = connection.getExternalSystemKey();
		
		final CustomDestinationDataProvider myProvider = CustomDestinationDataProvider.getInstance();

		// Register new CustomDestinationDataProvider
		if (!Environment.isDestinationDataProviderRegistered()) {
			LOG.info("Registering new CustomDestinationDataProvider");
			Environment.registerDestinationDataProvider(myProvider);
			// Set properties to empty Properties object
			Properties properties = new Properties();
			// Set properties to CustomDestinationDataProvider object and associate with destination
			myProvider.changeProperties(poolName, setDestinationProperties(connection, properties));

		} else {
			// Check to see if a value already exists
			Properties currentProp = myProvider.getDestinationProperties(poolName);
			// Existing properties are changed in place, so a key set by an earlier call and not
			// set again here stays in effect.
			if (currentProp != null) {
				// Set destination properties to existing Properties object
				setDestinationProperties(connection, currentProp);
				myProvider.changeProperties(poolName, currentProp);

			} else {
				// Object has not been initialized, so set to empty Properties object
				Properties properties = new Properties();
				// Set destination properties to empty Properties object
				myProvider.changeProperties(poolName, setDestinationProperties(connection, properties));
			}

		}

	}

	/**
	 * The fixed keys are written first so that entries from connectionProperties can override
	 * them, for example replacing the default pool capacity of 10. Properties rejects null values,
	 * so a null hostname, username or password throws NullPointerException.
	 */
	static Properties setDestinationProperties(SapConnection connection, Properties properties) {
		
		final TypedValue connectionProperties = connection.getConnectionProperties();
		properties.setProperty(DestinationDataProvider.JCO_ASHOST, connection.getHostname());
		properties.setProperty(DestinationDataProvider.JCO_SYSNR, connection.getSystemNumber());
		properties.setProperty(DestinationDataProvider.JCO_CLIENT, connection.getClient());
		properties.setProperty(DestinationDataProvider.JCO_USER, connection.getUsername());
		properties.setProperty(DestinationDataProvider.JCO_PASSWD, connection.getPassword());
		properties.setProperty(DestinationDataProvider.JCO_LANG, JCO_LANG_EN);
		properties.setProperty(DestinationDataProvider.JCO_POOL_CAPACITY, JCO_POOL_CAPACITY);
		properties.setProperty(DestinationDataProvider.JCO_PEAK_LIMIT, JCO_PEAK_LIMIT);

		// Check for additional properties
		if (connectionProperties != null) {
			getPropertyFromTypedValue(connectionProperties, properties);
		}

		return properties;
	}

	
	// Gets the additional SAP properties from the dictionary in the connectionProperties
	private static void getPropertyFromTypedValue(TypedValue tv, Properties properties) {
		// Only a dictionary is read. Any other type, such as the empty string or list that
		// isValidDictionary accepts, adds nothing. Values must be strings, and an empty value is
		// skipped, so the existing or default setting remains.
		if (tv.getInstanceType().equals(TalsatraTypeLong.DICTIONARY)) {
			final HashMap<TypedValue, TypedValue> storageValue = (HashMap<TypedValue, TypedValue>) tv.getValue();
			final Set<String> illegalKeysSet = new HashSet<String>();
			for (Map.Entry<TypedValue, TypedValue> entry : storageValue.entrySet()) {
				String key = (String) entry.getKey().getValue();
				
				// Transform incoming keys from camelCase into dot.case
				// e.g., dnsHostName to dns.host.name
				String transformedKey = transformKeyToConnectionProperty(key);
				/* Process valid keys */
				if (sapFieldsSet.contains(transformedKey)) {

					String propertyValue = (String) entry.getValue().getValue();
					if (!propertyValue.isEmpty()) {
						setProperty(properties, transformedKey, propertyValue);
					}
				} else {
					/* Throw an error if illegal keys exist in the CDT */
					illegalKeysSet.add(transformedKey);
				}
			}
			// Every key is checked before this throws, so the error lists all illegal keys at
			// once. Valid keys already written to properties stay there.
			if (!illegalKeysSet.isEmpty()) {
				throw new ConnectorRuntimeException(
						"Error calling setProviderInfo", externalSystemKey, SAPProviderInfoUtils.functionName,
						(ERROR_DESC + illegalKeysSet.toString()));
			}
		}
	}

	static void setProperty(Properties properties, String transformedKey, String propertyValue) {
		String innerPropValue;
		// Only the message server and application server hosts are resolved. A name that cannot be
		// resolved is stored as given.
		if (JCO_CLIENT_MSHOST_TRANSFORMED_KEY.equals(transformedKey) || JCO_CLIENT_ASHOST_TRANSFORMED_KEY.equals(transformedKey)) {
			// Resolve host names to host addresses
			innerPropValue = SapFunctionUtils.getHostAddress(propertyValue);
		} else {
			innerPropValue = propertyValue;
		}
		properties.setProperty(transformedKey, innerPropValue);
	}
	
	/* Transform the input key to the actual connectionProperty.
	 * A key that starts with a lower-case letter is split at each upper-case
	 * letter and joined in dot.case, e.g.,
	 *       dnsHostName to dns.host.name
	 *       a12 to a12
	 *
	 * Any other key is only converted to lower case.
	 */
	@VisibleForTesting
	static String transformKeyToConnectionProperty(String key) {
				
		// Collect the words of the key
		List<String> splitList = Lists.newArrayList();
		
		// check to see if first word starts with a-z, else return key lower-cased
		final String initialPattern = "(^[a-z][a-z0-9_]*)";
		// For example, jcoClientAshost becomes jco.client.ashost and peakLimit_2 becomes
		// peak.limit_2, while JcoClient is only lower-cased to jcoclient.
		final Matcher initialMatcher = Pattern.compile(initialPattern).matcher(key);
		
		if (initialMatcher.find()) {
			splitList.add(initialMatcher.group(1));

			// Capture each following word that starts with an upper-case letter
			final String nextPattern = "([A-Z][a-z0-9_]*)"; 
			// This scans the whole key again, but the first word has no upper-case letter, so only
			// later words are added. Characters outside both patterns are dropped, so abc-Def
			// becomes abc.def.
			final Matcher nextMatcher = Pattern.compile(nextPattern).matcher(key);

			while (nextMatcher.find()) {
				splitList.add(nextMatcher.group(1));
			}

			return StringUtils.join(splitList.toArray(new String[] {}), ".").toLowerCase();
		} else {
			// return the passed in key
			return key.toLowerCase();	
		}
	}

}
