// Stand-in: the Talsatra platform's API (the platform is not available).
package com.appiancorp.suiteapi.process.framework;

import com.appiancorp.suiteapi.process.exceptions.SmartServiceException;

/**
 * The base of a smart service. The platform constructs it, calls its input setters, {@link #run()},
 * then its output getters.
 */
public abstract class TalsatraSmartService {

  public abstract void run() throws SmartServiceException;
}
