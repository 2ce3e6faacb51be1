/** Stand-in for the Adjust SDK: the log levels a config can be given. */
package com.adjust.sdk;

/**
 * Only VERBOSE here, while the Adjust SDK's enum has more levels.
 */
public enum LogLevel {
    VERBOSE
}
