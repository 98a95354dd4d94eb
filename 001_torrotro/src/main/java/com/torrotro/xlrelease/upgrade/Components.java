/*
 * Holds one static, non-final component name string: xl-release.
 */
package com.torrotro.xlrelease.upgrade;

public class Components {
    static public String XL_RELEASE_COMPONENT = "xl-release";
}
