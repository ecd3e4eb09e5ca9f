/*
 * Maps a successful download to a one-entry map whose "document" key holds the downloaded
 * document. ImmutableMap rejects nulls, so a null result or document throws.
 */
package com.talsatra.connectedsystems.templates.docusign;

import com.talsatra.connectedsystems.templates.docusign.executor.data.DownloadResult;
import com.talsatra.invocation.interfaces.SuccessMapper;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class DownloadSuccessMapper implements SuccessMapper<DownloadResult> {

    private static final String DOCUMENT_RESPONSE_KEY = "document";

    @Override
    public Map<String, Object> map(DownloadResult result) {
        return ImmutableMap.of(DOCUMENT_RESPONSE_KEY, result.getDocument());
    }
}
