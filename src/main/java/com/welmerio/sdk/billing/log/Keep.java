/*
 * Member-less marker annotation placed on the billing result classes and constants.
 */
package com.welmerio.sdk.billing.log;

public @interface Keep {
}
