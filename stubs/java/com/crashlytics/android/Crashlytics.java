// Stand-in for the Crashlytics kit, which no registry serves: a kit that Fabric is handed and that does nothing.
package com.crashlytics.android;

/**
 * Has no members here, unlike the real kit, which extends Kit and offers static log and
 * logException.
 */
public class Crashlytics {
}
