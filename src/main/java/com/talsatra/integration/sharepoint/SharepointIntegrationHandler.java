/*
 * Runs SharePoint REST calls over Apache HttpClient: JSON queries and updates through
 * invokeHandle, plus file downloads and uploads. Each public handle builds its own
 * NTLM-credentialed client from the connection, caches a basic scheme for the target host and
 * closes the client in a finally block. Writes use two requests: a POST to the site's contextinfo
 * endpoint yields a form digest, which is sent as X-RequestDigest on the real request. Requests go
 * through executeHttpRequest, which retries on thrown exceptions, and statuses outside 200–207
 * become runtime exceptions.
 */
package com.talsatra.integration.sharepoint;

import com.talsatra.integration.core.content.ContentManager;
import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.appiancorp.type.json.parsers.JsonParserAdapter;
import com.google.common.net.MediaType;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class SharepointIntegrationHandler {

	private static final String ATTACHMENT = "attachment";
	private static final String FILENAME = "filename";
	/**
	 * Method names are compared after toUpperCase, so input such as "put" or "Merge" still matches
	 * these cases.
	 */
	private static final String GET = "GET";
	private static final String POST = "POST";
	private static final String PUT = "PUT";
	private static final String DELETE = "DELETE";
	private static final String MERGE = "MERGE";

	private static final Logger LOG = Logger.getLogger(SharepointIntegrationHandler.class);
	private static final String requestFormat = "[%s] Executing request [host=%s, method=%s, payload=%s, headers=%s]";
	private static final String responseFormat = "[%s] Response received [response=%s]";
	private static final String downloadFormat = "[%s] File received, downloaded to [fileName=%s]";
	
	/**
	 * Path of the endpoint that returns the form digest; getQueryForDigestPath prefixes it with
	 * host and subsite when a subsite is given.
	 */
	private static final String QUERY_FOR_DIGEST = "/_api/contextinfo";
	private static final String FORM_DIGEST_VALUE = "FormDigestValue";
	
	@Inject
	public SharepointIntegrationHandler() {
	}
	

	/**
	 * Returns the response body as text, or null when there is no entity. GET goes straight to
	 * sharePointGet; POST, PUT, DELETE and MERGE go through sharePointPost's digest flow; any
	 * other method or a non-success status ends in an exception.
	 */
	public String invokeHandle(SharepointConnection connection, SharepointInput input)
			throws Exception {
		
		HttpHost targetHost = URIUtils.extractHost(URI.create(input.getQueryUrl()));
		
		CloseableHttpClient httpclient = null;
		// The client is made before the try block, so if getHttpClient throws (for example on an
		// unsupported scheme) there is nothing to close.
		httpclient = getHttpClient(targetHost, connection);
		try {

		AuthCache authCache = new BasicAuthCache();

		BasicScheme basicAuth = new BasicScheme();
		// Caching a BasicScheme for the host lets HttpClient send credentials on the first request
		// instead of waiting for a 401 challenge.
		authCache.put(targetHost, basicAuth);

		HttpClientContext localContext = HttpClientContext.create();
		localContext.setAuthCache(authCache);
		HttpEntity entity = null;
			
		switch (input.getHttpMethod().toUpperCase()) {
			case GET:
				entity = sharePointGet(input.getQueryUrl(), targetHost, httpclient, localContext, connection.getRetries(), input.getHttpMethod().toUpperCase());
				break;
			case POST:
			case PUT:
			case DELETE:
			case MERGE:
				if(input.getInputData() == null){
					throw new IllegalArgumentException("argument is null; this is not allowed for POST, PUT, DELETE and MERGE methods");
				}
				entity = sharePointPost(input.getQueryUrl(), input.getSubsitePath(), targetHost, httpclient, localContext, connection.getRetries(), input.getInputData(), input.getHttpMethod().toUpperCase());
				break;
			default:
				throw new RuntimeException("Unsupported HTTP request method");
		}

		String outJson = null;
		// The entity must be read here, before the finally block closes the client and with it the
		// underlying connection.
		if (entity != null && entity.getContent() != null) {
			outJson = streamToString(entity.getContent());		
		} 
		
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format(responseFormat , "SharePoint", outJson));
		}
		
		EntityUtils.consume(entity);
		
		return outJson;
		} finally {
			httpclient.close();
		}
	}

	/**
	 * Sends the GET with the OData verbose JSON Accept header and returns the entity unread, so
	 * the caller must read it before its client closes.
	 */
	public static HttpEntity sharePointGet(String queryUrl, HttpHost targetHost, CloseableHttpClient httpclient, HttpClientContext localContext, 
			int retries, String httpmethod) throws Exception {
		HttpGet httpget = new HttpGet(queryUrl);
		
		//Add Accept-JSON
		httpget.addHeader(new BasicHeader(SharepointHeaders.ACCEPT_JSON.getName(), SharepointHeaders.ACCEPT_JSON.getField()));
		
		CloseableHttpResponse response = executeHttpRequest(targetHost, httpclient, localContext, retries, httpget, httpmethod.toUpperCase());
		
		HttpEntity entity = response.getEntity();
		// The error body is copied out and consumed before throwing, so the message reads like
		// "HTTP/1.1 404 Not Found , <body>", or just the status line when the body is empty.
		if (!validateResponseCode(response.getStatusLine())) {
			 StringWriter writer = new StringWriter();
	         IOUtils.copy(entity.getContent(), writer);
	         String detail = writer.toString();
	         EntityUtils.consume(entity);
	         if (LOG.isDebugEnabled()) {
	         	LOG.debug(String.format(responseFormat, "SharePoint", detail));
	         }
			 throw new RuntimeException(response.getStatusLine().toString() + (!detail.isEmpty() ? " , " + detail : ""));
		}
			
		return entity;
	}

	/**
	 * Fetches a form digest from contextinfo, then POSTs data to queryUrl with that digest; PUT,
	 * DELETE and MERGE are sent as POST with an X-HTTP-Method header naming the real method.
	 * Returns the entity unread on success.
	 */
	public static HttpEntity sharePointPost(String queryUrl, String subsitePath, HttpHost targetHost, CloseableHttpClient httpclient,
			HttpClientContext localContext, int retries, String data, String httpmethod) throws Exception {
				
		CloseableHttpResponse response = null;
		HttpEntity entity = null;
		
		// The digest request goes to <host><subsite>/_api/contextinfo, or to the bare relative
		// path when subsitePath is empty, which then resolves against targetHost at execution.
		HttpPost httpPostDigest = new HttpPost(getQueryForDigestPath(targetHost.toString(), subsitePath));

		//Add Accept-JSON
		httpPostDigest.addHeader(new BasicHeader(SharepointHeaders.ACCEPT_JSON.getName(), SharepointHeaders.ACCEPT_JSON.getField()));

		LOG.debug("[SharePoint] Executing HTTP Request query for digest...");
		// The caller's method is passed only to pick the cast in getResponse; since it is never
		// GET here, the digest HttpPost is cast correctly even for PUT, DELETE or MERGE.
		response = executeHttpRequest(targetHost, httpclient, localContext, retries, httpPostDigest, httpmethod.toUpperCase());
		LOG.debug("[SharePoint] HTTP Request query for digest successful!");
			
		String digestValue = streamToString(response.getEntity().getContent());
		if (LOG.isDebugEnabled()) {
			LOG.debug("[SharePoint] --Digest Value: " + digestValue);
		}	
		// A substring test guards the JSON parse: a body lacking the key text goes straight to the
		// "Unable to retrieve RequestDigest" exception.
		if (digestValue != null && digestValue.contains(FORM_DIGEST_VALUE)) {
			@SuppressWarnings("unchecked")
			LinkedHashMap<String, Object> job = (LinkedHashMap<String, Object>) JsonParserAdapter.fromJson(digestValue);
			// The key is found by depth-first search through nested maps, so its exact nesting in
			// the response does not matter.
			String digest = (String) SharepointIntegrationHandler.getFieldContentMap(job, FORM_DIGEST_VALUE);
					
			HttpPost httppost = new HttpPost(queryUrl);
			//Add Accept-JSON
			httppost.addHeader(new BasicHeader(HttpHeaders.ACCEPT, SharepointHeaders.ACCEPT_JSON.getField()));
			
			//Add content type and odata version
			httppost.addHeader(new BasicHeader(HttpHeaders.CONTENT_TYPE, SharepointHeaders.ACCEPT_JSON.getField()));

			// IF-MATCH * applies the change whatever the item's current ETag.
			httppost.addHeader(new BasicHeader(HttpHeaders.IF_MATCH, SharepointHeaders.IF_MATCH.getField()));
			
			httppost.addHeader(new BasicHeader("X-Requested-With", MediaType.ANY_TYPE.toString()));
			
			//Add X-Request-Value
			httppost.addHeader(new BasicHeader(SharepointHeaders.X_REQUESTDIGEST.getName(), digest));
			
			// The default branch cannot be reached from invokeHandle, which passes only the four
			// write methods, but it guards direct callers of this public method.
			switch (httpmethod.toUpperCase()) {
				case POST:
					//do nothing!
					break;
				case PUT:
				case DELETE:
				case MERGE:	
					httppost.addHeader(new BasicHeader(SharepointHeaders.X_HTTP_METHOD.getName(), httpmethod.toUpperCase()));
					break;
				default:
					throw new RuntimeException("Unsupported HTTP request method");
			}
			   
			StringEntity params = new StringEntity(data.toString());
			httppost.setEntity(params); 
			
			response = executeHttpRequest(targetHost, httpclient, localContext, retries, httppost, httpmethod.toUpperCase());
			
			entity = response.getEntity();
			if (!validateResponseCode(response.getStatusLine())) {
				 StringWriter writer = new StringWriter();
		         IOUtils.copy(entity.getContent(), writer);
		         String detail = writer.toString();
		         if (LOG.isDebugEnabled()) {
		         	LOG.debug(String.format(responseFormat, "SharePoint", detail));
		         }
				 throw new ConnectorRuntimeException(response.getStatusLine().getReasonPhrase(), response.getStatusLine().toString() 
						 + (!detail.isEmpty() ? " , " + detail : ""));
			}
		
		} else {
			throw new RuntimeException("Unable to retrieve RequestDigest to execute POST request");
		}
		return entity;
	}
	

	@SuppressWarnings("unchecked")
	private static Object getFieldContentMap(LinkedHashMap<String, Object> map, String field){
		Object ret = null;
		for (Map.Entry<String, Object> entry : map.entrySet()) {
	        String key = entry.getKey();
	        if (key.equals(field)){
	        	return (String) entry.getValue();
	        } 
	        if(entry.getValue() instanceof LinkedHashMap){
	        	ret = getFieldContentMap((LinkedHashMap<String, Object>)entry.getValue(), field);
	        }
	        // A non-null result from a nested map ends the search at once, so a nested match under
	        // an earlier entry wins over a later top-level key.
	        if (ret != null){
				return ret;
			}
	    }
		return null;
	}
	
	/**
	 * Retries only when execution throws; a response with an error status is returned, not
	 * retried. With retries <= 0 there is one attempt whose exception propagates unwrapped. With
	 * retries = 3, failures one and two loop (retryCount becomes 1, then 2) and the third sees
	 * retries == retryCount + 1 and throws, so retries counts total attempts, with no pause
	 * between them.
	 */
	private static CloseableHttpResponse executeHttpRequest(HttpHost targetHost, CloseableHttpClient httpclient, HttpClientContext localContext, int retries, Object httprequest, String method)
			throws Exception {
		int retryCount = 0;
		boolean caughtException;
		CloseableHttpResponse response = null;

		if (retries > 0) {
			do {
				caughtException = false;
				try {
					response = getResponse(targetHost, httpclient, localContext, httprequest, method);
				} catch (Exception e) {
					caughtException = true;

					if (retries == retryCount + 1) {
						throw new RuntimeException("Exceeded allowed retry attempts", e);
					}
				}
			} while (caughtException && retryCount++ <= retries);
		} else {
			response = getResponse(targetHost, httpclient, localContext, httprequest, method);
		}

		return response;
	}

	/**
	 * Logs the request and its headers at debug level, then executes it against targetHost with
	 * the given context. The method string, not the object's type, decides the cast: GET expects
	 * an HttpGet and anything else an HttpPost.
	 */
	private static CloseableHttpResponse getResponse(HttpHost targetHost, CloseableHttpClient httpclient, HttpClientContext localContext, Object httprequest, String method)
			throws IOException, ClientProtocolException {
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format(requestFormat, "SharePoint", targetHost.toString(), method, httprequest.toString(),
							Arrays.toString(((HttpRequest) httprequest).getAllHeaders())));
		} 
		
		CloseableHttpResponse response;
		if (method.toUpperCase().equals(GET)){
			response = httpclient.execute(targetHost, (HttpGet) httprequest, localContext);
		} else {
			response = httpclient.execute(targetHost, (HttpPost) httprequest, localContext);
		}
		return response;
	}
	
	/**
	 * Reads lines in the platform default charset and closes the stream even on failure. Each line
	 * gets a "\n", so "a\r\nb" becomes "a\nb\n" and an empty stream gives "".
	 */
	public static String streamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append((line + "\n"));
			}
		} finally {
			is.close();
		}
		return sb.toString();
	}
	
	
	///////////////////////////////File Methods
	public String downloadFileHandle(SharepointConnection connection, String queryUrl, String dirInternalId, String fileName, ContentManager contentManager)
			throws Exception {
		// Streams the file at queryUrl into the content manager under fileName and dirInternalId;
		// responseString is never assigned, so a successful call returns null and failure shows
		// only as an exception.
		String responseString = null;
	
		final HttpGet request = new HttpGet(new URI(queryUrl));
		request.addHeader("binaryStringResponseBody", "true");
		CloseableHttpClient httpclient = null;
		HttpHost targetHost = URIUtils.extractHost(URI.create(queryUrl));
		
		// Define credential set
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()),
				new NTCredentials(connection.getUsername(), connection.getPassword(), "", connection.getDomain()));


		httpclient = getHttpClient(targetHost, connection);

		// Add auth cache to use preemptive authentication
		AuthCache authCache = new BasicAuthCache();

		BasicScheme basicAuth = new BasicScheme();
		authCache.put(targetHost, basicAuth);

		HttpClientContext localContext = HttpClientContext.create();
		localContext.setAuthCache(authCache);

		try {
		HttpResponse response = executeHttpRequest(targetHost, httpclient, localContext, connection.getRetries(), request, GET);
		
		if (response != null) {
			HttpEntity entity = response.getEntity();

			// The body of a failed download is not read; the message names the file instead, and
			// since detail is never empty the separator is always appended.
			if (!validateResponseCode(response.getStatusLine())) {
				String detail = "Attempting to retrieve file: " + fileName;
				throw new RuntimeException(response.getStatusLine().toString() + (!detail.isEmpty() ? " , " + detail : ""));
			} else {
				// The content manager reads the live response stream, so it must finish before the
				// finally block closes the client; consume then releases anything left.
				contentManager.executeDownload(entity.getContent(), fileName, dirInternalId);
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format(downloadFormat, "SharePoint", fileName));
				}
				EntityUtils.consume(entity);
			}

			return responseString;
		} else {
			throw new RuntimeException("Error getting file; null or empty response");
		}
		} finally {
			httpclient.close();
		}
	}
	
	/**
	 * Uploads the file that the content manager resolves from fileInternalId to queryUrl, using
	 * the same digest-then-POST flow as sharePointPost with the file as the body and X-HTTP-Method
	 * fixed to POST; returns the response body as text.
	 */
	public String uploadFileHandle(SharepointConnection connection, String queryUrl, String subsitePath, String fileInternalId, ContentManager contentManager) throws Exception {
		HttpHost targetHost = URIUtils.extractHost(URI.create(queryUrl));

		// Define credential set
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()),
				new NTCredentials(connection.getUsername(), connection.getPassword(), "", connection.getDomain()));


		CloseableHttpClient httpclient = null;
		
		httpclient = getHttpClient(targetHost, connection);

		// Add auth cache to use preemptive authentication
		AuthCache authCache = new BasicAuthCache();

		BasicScheme basicAuth = new BasicScheme();
		authCache.put(targetHost, basicAuth);
		
		HttpClientContext localContext = HttpClientContext.create();
		localContext.setAuthCache(authCache);
				
		try {
		HttpEntity entity = null;
		String outJson = null;
		StringWriter writer = null;
		CloseableHttpResponse response = null;
			
		HttpPost httpPostDigest = new HttpPost(getQueryForDigestPath(targetHost.toString(), subsitePath));

		//Add Accept-JSON
		httpPostDigest.addHeader(new BasicHeader(SharepointHeaders.ACCEPT_JSON.getName(), SharepointHeaders.ACCEPT_JSON.getField()));
			 
		LOG.debug("[SharePoint] Executing HTTP Request query for digest...");
		response = executeHttpRequest(targetHost, httpclient, localContext, connection.getRetries(), httpPostDigest, POST);
		LOG.debug("[SharePoint] HTTP Request query for digest successful!");
			
		String digestValue = streamToString(response.getEntity().getContent());
			
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format(responseFormat, "SharePoint", digestValue));
		}
			
		if (digestValue != null && digestValue.contains(FORM_DIGEST_VALUE)) {
			@SuppressWarnings("unchecked")
			LinkedHashMap<String, Object> job = (LinkedHashMap<String, Object>) JsonParserAdapter.fromJson(digestValue);
			String digest = (String) SharepointIntegrationHandler.getFieldContentMap(job, FORM_DIGEST_VALUE);
					
			//file to upload
			File f = contentManager.getFileToUpload(fileInternalId);
			
			// The file is looked up only after the digest request, so a missing file still costs
			// that round trip.
			if(f == null) {
				throw new FileNotFoundException("[fileInternalId=" + fileInternalId + "] not found.");
			}

					
			HttpPost httppost = new HttpPost(queryUrl);
			//Add Accept-JSON
			httppost.addHeader(new BasicHeader(HttpHeaders.ACCEPT, SharepointHeaders.ACCEPT_JSON.getField()));
					
			//Add content type and odata version
			httppost.addHeader(new BasicHeader(HttpHeaders.CONTENT_TYPE, SharepointHeaders.ACCEPT_JSON.getField()));

			httppost.addHeader(new BasicHeader(HttpHeaders.IF_MATCH, SharepointHeaders.IF_MATCH.getField()));
					
			httppost.addHeader(new BasicHeader("X-Requested-With", MediaType.ANY_TYPE.toString()));
					
			//Add X-Request-Value
			httppost.addHeader(new BasicHeader(SharepointHeaders.X_REQUESTDIGEST.getName(), digest));
					
			//Add X-HTTP-Method
			httppost.addHeader(new BasicHeader(SharepointHeaders.X_HTTP_METHOD.getName(), POST));        
			        
			// FileEntity streams the file from disk as the body, with its length taken from the
			// file size.
			FileEntity entityBin = new FileEntity(f);
			httppost.setEntity(entityBin); 
	
			response = executeHttpRequest(targetHost , httpclient, localContext, connection.getRetries(), httppost, POST);
					
			if (response != null) {
				entity = response.getEntity();
				// The body is copied once into the writer because the response stream can be read
				// only once; both the error message and the returned JSON come from this copy.
				writer = new StringWriter();
				IOUtils.copy(entity.getContent(), writer);
						
				if (!validateResponseCode(response.getStatusLine())) {
					String detail = writer.toString();
					throw new ConnectorRuntimeException(response.getStatusLine().getReasonPhrase(), response.getStatusLine().toString() 
							+ (!detail.isEmpty() ? " , " + detail : ""));
				}
					
				if (entity != null && entity.getContent() != null) {
					outJson = streamToString(new ByteArrayInputStream(writer.toString().getBytes()));		
				} 
					
			} else {
				throw new RuntimeException("null or empty response");
			}
				
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format(responseFormat, "SharePoint", outJson));
			}
				
			EntityUtils.consume(entity);

			return outJson;
		} else {
			throw new RuntimeException("Unable to retrieve RequestDigest to execute POST request");
		}
		} finally {
			httpclient.close();
		}
	}
	
	// Builds an NTLM-authenticated client with the connection's timeouts, for http or https hosts.
	private CloseableHttpClient getHttpClient(HttpHost targetHost, SharepointConnection connection) throws Exception {
		CloseableHttpClient httpclient = null;
		// Define credential set
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		// Credentials are scoped to the target host and port, with an empty workstation and the
		// connection's domain for NTLM.
		credsProvider.setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()),
				new NTCredentials(connection.getUsername(), connection.getPassword(), "", connection.getDomain()));
		
		// One timeout value serves for socket reads, connecting and leasing a pooled connection;
		// RequestConfig reads it in milliseconds, and 0 means no limit.
		RequestConfig defaultRequestConfig = RequestConfig.custom()
			    .setSocketTimeout(connection.getTimeout())
			    .setConnectTimeout(connection.getTimeout())
			    .setConnectionRequestTimeout(connection.getTimeout())
			    .build();
		
		if (targetHost.getSchemeName().equals("http")) {
			httpclient = HttpClients.custom()
					.setDefaultRequestConfig(defaultRequestConfig)
					.setDefaultCredentialsProvider(credsProvider).build();	
		} else if (targetHost.getSchemeName().equals("https")) {
		    SSLConnectionSocketFactory sslsf = SSLConnectionSocketFactory.getSocketFactory();
			
			httpclient = HttpClients.custom()
					.setDefaultRequestConfig(defaultRequestConfig)
					.setDefaultCredentialsProvider(credsProvider)
					.setSSLSocketFactory(sslsf).build();	
		} else {
			throw new RuntimeException("Unsupported HTTP schema: " + targetHost.getSchemeName());
		}
		
		return httpclient;
	}
	
	/**
	 * Treats only 200 through 207 as success; a null status line, redirects and every other code
	 * return false, which callers turn into exceptions.
	 */
	private static boolean validateResponseCode(StatusLine statusResponse) {
		boolean result = false;
		if (statusResponse != null) {
			int statusCode = statusResponse.getStatusCode();
			switch (statusCode) {
				case 200:
				case 201:
				case 202:
				case 203:
				case 204:
				case 205:
				case 206:
				case 207: result = true;
			}
		}
		
		return result;
	}
	
	private static String getQueryForDigestPath(String hostname, String subsitePath) {
		if(StringUtils.isEmpty(subsitePath)) {
			return QUERY_FOR_DIGEST;
		}
		return hostname + subsitePath + QUERY_FOR_DIGEST;
	}
}
