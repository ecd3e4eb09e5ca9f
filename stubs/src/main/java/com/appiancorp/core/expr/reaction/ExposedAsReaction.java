// Stand-in: the Talsatra platform's API (the platform is not available).
package com.appiancorp.core.expr.reaction;

/**
 * Marks a smart service that may also run as a reaction of an interface.
 */
public interface ExposedAsReaction {
}
