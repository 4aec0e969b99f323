/*
 * Returns true when the os.name property begins with "windows", ignoring case.
 */
package org.mule.weave.maven.plugin.helper;

public class OSHelper {

    public static boolean isWindowsOS() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }
}
