/*
 * Robolectric UI tests that drive the layout editor inside MainActivity and check both its status
 * text and the view model's presets. The fresh view model rule runs around the compose rule, which
 * launches the activity. openEditor turns off the compose clock's auto-advance, so every tap,
 * typed value and picker answer is followed by settle, which runs queued main-looper work and then
 * moves the clock forward. Document pickers are answered through the shadow activity, with a file
 * in the cache directory or a registered output stream as the document.
 */
package com.evberix.dashdog.ui.editor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.evberix.dashdog.DashDogApplication
import com.evberix.dashdog.FreshViewModelFactory
import com.evberix.dashdog.MainActivity
import com.evberix.dashdog.R
import com.evberix.dashdog.billing.EntitlementState
import com.evberix.dashdog.billing.EntitlementStatus
import com.evberix.dashdog.protocol.DashboardPresetParser
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1400dp-h1000dp")
class EditorTest {
    /**
     * Order 0 makes this the outer rule, so it is in effect before the order-1 rule launches the
     * activity.
     */
    @get:Rule(order = 0)
    val freshViewModelFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()
    private val vm get() = compose.activity.viewModel

    /**
     * With auto-advance off, animations and pending recompositions only move forward here, 400 ms
     * at a time.
     */
    private fun settle() { shadowOf(Looper.getMainLooper()).idle(); compose.mainClock.advanceTimeBy(400) }
    private fun tap(text: String) { compose.onNodeWithText(text).performClick(); settle() }
    /**
     * assertExists needs exactly one matching node, so a text shown twice fails here. That is why
     * the PAGE 4 check below counts its nodes instead.
     */
    private fun shows(text: String) = compose.onNodeWithText(text).assertExists()
    /**
     * Leaving out nodes with a set-text action keeps an input field that holds the same text from
     * matching the tile.
     */
    private fun tile(label: String) = compose.onNode(hasText(label) and !hasSetTextAction())
    private fun type(field: String, value: String) {
        // The field is found by text plus a set-text action, and its whole contents are replaced,
        // not appended to.
        compose.onNode(hasText(field) and hasSetTextAction()).performTextReplacement(value); settle()
    }
    private fun addWidget(typeName: String) {
        tap("Add widget")
        // Only nodes inside the dialog match, so a widget on the canvas with the same label is not
        // clicked.
        compose.onNode(hasText(typeName) and hasAnyAncestor(isDialog())).performClick(); settle()
    }
    private fun openEditor() {
        compose.mainClock.autoAdvance = false
        settle()
        tap("EDIT")
        compose.mainClock.advanceTimeBy(1000)
    }

    /** Document picker result, as the system picker returns it. */
    private fun pick(action: String, uri: Uri) {
        // Takes the intent the screen started and checks its action: import must use OPEN_DOCUMENT
        // and export must use CREATE_DOCUMENT.
        val request = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(action, request.action)
        shadowOf(compose.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        settle()
    }

    private fun jsonFile(name: String, text: String) = Uri.fromFile(File(compose.activity.cacheDir, name).apply { writeText(text) })

    /** Job 18: button-box fields, select, move, resize, undo/redo, delete and add widgets, retitle, add a page. */
    @Test
    fun editLayout() {
        openEditor()
        tap("CAB_SWITCHES")
        type("Columns", "0")
        type("btn_engine", "START")
        // Typing 0 into Columns leaves 1, so the column count is held at a minimum of 1.
        compose.onNode(hasText("Columns") and hasText("1")).assertExists()
        compose.onNode(hasText("btn_engine") and hasText("START")).assertExists()
        tap("SPEED")
        shows("0,2 · 7×7")
        tap("▶"); tap("W+"); tap("▼"); tap("H−")
        // Starting from 0,2 · 7×7: ▶ moves x to 1, W+ gives width 8, ▼ moves y to 3 and H− gives
        // height 6, which reads 1,3 · 8×6.
        shows("1,3 · 8×6")
        tap("Undo")
        // Undo reverts only the last step, H−, so the height goes back to 7 while the other three
        // steps stay.
        shows("1,3 · 8×7")
        tap("Redo")
        shows("1,3 · 8×6")
        tap("Delete")
        shows("7 widgets · 24×12 grid")
        addWidget("Bar meter")
        shows("8 widgets · 24×12 grid")
        // The new bar meter lands at column 0, row 6, with a default size of 6×2.
        shows("0,6 · 6×2")
        type("Widget title", "Oil")
        tile("OIL").assertExists()
        tap("Add page")
        compose.onAllNodesWithText("PAGE 4").assertCountEquals(2) // the new tab, and the title of the page now shown
        shows("0 widgets · 24×12 grid")
    }

    /** Job 19: saving a built-in stores a custom copy (the built-in stays); New saves another and returns. */
    @Test
    fun saveAndCreateNew() {
        openEditor()
        type("Layout name", "My Truck")
        tap("Save")
        shows("PresetEditor: saved 'My Truck'")
        shows("FREE · 1/3 slots")
        assertEquals("Default Truck (Euro)", vm.presets.value.first { it.id == "euro_heavy_truck" }.name)
        val saved = vm.presets.value[vm.activePresetIndex.value]
        assertTrue(saved.name == "My Truck" && !vm.isBuiltInPreset(saved.id))
        // Saving again updates the same custom copy, so the count stays at 1 of 3 slots.
        tap("Save")
        shows("FREE · 1/3 slots")
        compose.onAllNodesWithContentDescription("New").onFirst().performClick(); settle()
        compose.mainClock.advanceTimeBy(1000)
        assertEquals(2, vm.customPresetCount())
        shows("MY TRUCK ▾")
    }

    /** Job 20: import a JSON document from the picker, then export the draft to a document. */
    @Test
    fun importAndExportJson() {
        openEditor()
        // The JSON to import is a built-in preset under a new id and name, so it can be compared
        // after the round trip.
        val source = vm.presets.value.first { it.id == "f1_dash" }.copy(id = "imported_dash", name = "Imported Dash")
        tap("Import")
        pick(Intent.ACTION_OPEN_DOCUMENT, jsonFile("in.json", DashboardPresetParser.encodeToJson(source)))
        shows("PresetEditor: imported 'Imported Dash'")
        shows("Imported Dash")
        // A file:// output needs java.io opened to Robolectric's ParcelFileDescriptor; a registered stream does not.
        val output = ByteArrayOutputStream()
        val target = Uri.parse("content://documents/out.json")
        shadowOf(compose.activity.contentResolver).registerOutputStream(target, output)
        tap("Export")
        pick(Intent.ACTION_CREATE_DOCUMENT, target)
        shows("PresetEditor: exported 'Imported Dash'")
        // The exported draft parses back equal to the imported source.
        assertEquals(source, DashboardPresetParser.parseAndValidate(output.toString()))
    }

    /** Grid rules: moves and resizes stop at the 24×12 edges, a duplicate stays on the grid, page delete keeps one page. */
    @Test
    fun gridEdgesAndPageDelete() {
        openEditor()
        tap("SHIFT")
        tap("◀"); tap("▲"); tap("▶"); tap("W+"); tap("H−"); tap("H−")
        // The result, 0,0 · 24×1, shows that none of these steps took the widget past the
        // 24-column edge.
        shows("0,0 · 24×1")
        tap("W−"); tap("▶"); tap("▶")
        // W− leaves width 23. The first ▶ moves x to 1; the second is refused, since 1 + 23
        // already reaches column 24.
        shows("1,0 · 23×1")
        tap("Duplicate")
        // The copy goes one row down, to 1,1, with the same size.
        shows("1,1 · 23×1")
        tap("CAB_SWITCHES")
        tap("▼"); tap("H+")
        // The bottom edge ends at row 9 + 3 = 12, the grid's last row.
        shows("0,9 · 24×3")
        tap("GPS Map")
        tap("Delete page")
        compose.onNodeWithText("GPS Map").assertDoesNotExist()
        shows("9 widgets · 24×12 grid")
        tap("Delete page")
        shows("1 widgets · 24×12 grid")
        // Once one page is left, the Delete page control is no longer shown.
        compose.onNodeWithText("Delete page").assertDoesNotExist()
    }

    /** Every widget type the picker offers gets a default config that passes validation on save. */
    @Test
    fun everyAddedWidgetTypeSaves() {
        openEditor()
        tap("Switches")
        listOf("Analog gauge", "Numeric readout", "Gear & shift lights", "Track map", "Bar meter", "Button box", "Truck job & route")
            .forEach(::addWidget)
        // Seven types are added, yet the count reads 8, so the Switches page already held one
        // widget.
        shows("8 widgets · 24×12 grid")
        tap("Save")
        shows("PresetEditor: saved 'Default Truck (Euro)'")
    }

    /** Failure paths: malformed import shows the failure banner; past the free slots save and import are refused; Pro lifts it. */
    @Test
    fun malformedImportAndFreeSlotLimit() {
        openEditor()
        tap("Import")
        // Truncated JSON that cannot be parsed.
        pick(Intent.ACTION_OPEN_DOCUMENT, jsonFile("bad.json", "{ \"id\": "))
        compose.onNode(hasText("PresetEditor: import failed", substring = true)).assertExists()
        val base = vm.presets.value.first()
        // Fills the three free slots directly through the view model. getOrThrow fails the test if
        // any of these saves is refused.
        repeat(3) { vm.saveCustomPreset(base.copy(id = "slot_$it")).getOrThrow() }
        tap("Save")
        shows(compose.activity.getString(R.string.editor_free_slot_limit))
        tap("Import")
        pick(Intent.ACTION_OPEN_DOCUMENT, jsonFile("ok.json", DashboardPresetParser.encodeToJson(base.copy(id = "slot_4"))))
        shows("PresetEditor: import blocked by the free slot limit")
        assertEquals(3, vm.customPresetCount())
        // Paid is set here, by the test only: billing itself has no store and stays unpaid.
        @Suppress("UNCHECKED_CAST")
        val entitlement = (compose.activity.application as DashDogApplication).billingManager.let { m ->
            m.javaClass.getDeclaredField("_entitlement").apply { isAccessible = true }.get(m) as MutableStateFlow<EntitlementState>
        }
        // PRO_ACTIVE is written straight into the manager's private flow. The following save then
        // succeeds and the status reads 4 layouts.
        entitlement.value = EntitlementState(EntitlementStatus.PRO_ACTIVE)
        tap("Save")
        shows("PresetEditor: saved 'Default Truck (Euro)'")
        shows("PRO · 4 layouts")
    }
}
