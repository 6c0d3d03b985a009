package com.evberix.dashdog

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource

/**
 * The default view-model factory keeps the first Application it saw in a static, while Robolectric makes a new
 * DashDogApplication for each test: forget it around each test so every view model gets its own test's app.
 * Apply before the activity starts: `@get:Rule(order = 0)`.
 */
class FreshViewModelFactory : ExternalResource() {
    override fun before() = forget()
    override fun after() = forget()
    private fun forget() =
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}
