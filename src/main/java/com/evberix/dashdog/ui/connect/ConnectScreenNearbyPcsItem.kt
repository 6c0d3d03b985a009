/*
 * Wraps the discovered-host list in a titled section. Content is an extension on LazyItemScope, so
 * it can only be called inside a lazy list item. It places ConnectScreenHostsContent, built from
 * this class's palette, view model and discoveredHosts state, inside SectionChassis under the
 * nearby PCs header.
 */
package com.evberix.dashdog.ui.connect

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.evberix.dashdog.R
import com.evberix.dashdog.designsystem.DashDogPalette
import com.evberix.dashdog.transport.DiscoveredHost
import com.evberix.dashdog.viewmodel.DashDogViewModel

/**
 * Nearby PCs subsection within the connect list.
 */
internal class ConnectScreenNearbyPcsItem(
    private val palette: DashDogPalette,
    private val viewModel: DashDogViewModel,
    private val discoveredHosts: State<List<DiscoveredHost>>
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionChassis(title = stringResource(id = R.string.nearby_pcs_header)) {
            ConnectScreenHostsContent(palette = palette, viewModel = viewModel, discoveredHosts = discoveredHosts).Content()
        }
    }
}
