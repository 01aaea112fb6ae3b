// Stand-in for the Adjust SDK log level (com.adjust.sdk:adjust-android is not served).
package com.adjust.sdk;

public enum LogLevel {
    ERROR
}
