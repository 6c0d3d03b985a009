package com.evberix.dashdog.billing

enum class EntitlementStatus {
    FREE,
    PRO_ACTIVE,
    PRO_OFFLINE_GRACE  // owned per the local cache, within the offline grace period
}
