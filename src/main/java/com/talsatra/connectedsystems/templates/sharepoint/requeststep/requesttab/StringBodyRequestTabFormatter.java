package com.talsatra.connectedsystems.templates.sharepoint.requeststep.requesttab;

import com.talsatra.connectedsystems.templates.sharepoint.SharePointLocalizer;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Formats the request made to SharePoint by converting it into a map. The request type must be a string.
 * 
 * It will only attempt to inspect an HttpPost request for now.
 * 
 */
public class StringBodyRequestTabFormatter extends RequestTabFormatter<HttpPost> {
  /**
   * Unlike the base keys, this key is not localized.
   */
  public static final String BODY_REQUEST_TAB_KEY = "Body";

  Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Put the body of the request into the top-level of the request map
   */
  @Override
  public Map<String, Object> createRequestTab(HttpPost post, SharePointLocalizer localizer) {
    // The body is added after the base entries, so it appears after the headers.
    final Map<String, Object> requestTab = super.createRequestTab(post, localizer);

    final HttpEntity entity = post.getEntity();
    try {
      // The whole entity is read into memory as text.
      final String body = EntityUtils.toString(entity);
      requestTab.put(BODY_REQUEST_TAB_KEY, body);
    } catch (IOException e) {
      logger.error("SharePoint string entity could not be read to the request tab", e);
      requestTab.put(BODY_REQUEST_TAB_KEY, localizer.getText("request.body.error"));
    }

    return requestTab;
  }
}
