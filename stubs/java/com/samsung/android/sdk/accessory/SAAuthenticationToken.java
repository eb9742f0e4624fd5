/*
 * Stand-in for the Samsung Accessory SDK's SAAuthenticationToken (the SDK is not served to this
 * build). The stand-in link does no authentication.
 */
package com.samsung.android.sdk.accessory;

public class SAAuthenticationToken {
}
