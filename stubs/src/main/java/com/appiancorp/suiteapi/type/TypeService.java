// Stand-in: the Talsatra platform's API (the platform is not available).
package com.appiancorp.suiteapi.type;

/**
 * The type service, which the platform hands to expression functions; the plug-ins only pass it on.
 */
public class TypeService {
}
