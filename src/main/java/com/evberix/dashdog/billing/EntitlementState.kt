/*
 * An immutable snapshot the manager publishes; pro is unlocked both for verified ownership and for
 * offline-grace ownership.
 */
package com.evberix.dashdog.billing

data class EntitlementState(
    val status: EntitlementStatus = EntitlementStatus.FREE,
    val formattedPrice: String = "$4.99",
    val message: String? = null
) {
    val isProUnlocked: Boolean
        get() = status == EntitlementStatus.PRO_ACTIVE || status == EntitlementStatus.PRO_OFFLINE_GRACE
}
