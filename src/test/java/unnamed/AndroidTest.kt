/*
 * Robolectric tests for SupportBase helpers that touch files and Android views: a file's hex
 * digest, the tint given to a CheckableImageButton's drawable as layout and button states change,
 * clickable and accessibility flags derived from listeners, the mapping of integer codes to
 * ImageView scale types, and the walk of nested asset folders. TintedDrawable and
 * NestedAssetsActivity record what the helpers hand them, so the assertions read those records
 * instead of rendered output.
 */
package unnamed

import android.content.res.AssetManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class AndroidTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()

    // Records the tint that it is given.
    private class TintedDrawable : ColorDrawable(Color.WHITE) {
        var tint: ColorStateList? = null
        var mode: PorterDuff.Mode? = null

        // The tint is stored rather than applied, so the test can read back exactly which list the
        // helper passed.
        override fun setTintList(tint: ColorStateList?) {
            this.tint = tint
        }

        override fun setTintMode(mode: PorterDuff.Mode?) {
            this.mode = mode
        }
    }

    @Test
    fun md5Hex() {
        val file = folder.newFile()
        file.writeText("abc")
        // The expected value is the hex digest of the three bytes "abc"; a missing file is
        // expected to give an empty string rather than throw.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SupportBase.md5Hex(file))
        assertEquals("", SupportBase.md5Hex(File(folder.root, "missing")))
    }

    @Test
    fun iconTintFollowsLayoutAndButtonState() {
        val layout = TextInputLayout(context)
        val button = CheckableImageButton(context)
        val drawable = TintedDrawable()
        button.setImageDrawable(drawable)
        // This list's own default is BLUE, the entry with empty states. The RED and GREEN defaults
        // asserted below show the helper resolved the list against a selected layout, and then
        // against an activated button.
        val tint = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf(android.R.attr.state_activated), intArrayOf()),
            intArrayOf(Color.RED, Color.GREEN, Color.BLUE)
        )
        layout.isSelected = true
        SupportBase.applyIconTint(layout, button, tint)
        assertEquals(Color.RED, drawable.tint!!.defaultColor)
        layout.isSelected = false
        button.isActivated = true
        SupportBase.applyIconTintMode(layout, button, tint, PorterDuff.Mode.SRC_IN)
        assertEquals(Color.GREEN, drawable.tint!!.defaultColor)
        assertEquals(PorterDuff.Mode.SRC_IN, drawable.mode)
        val plain = ColorStateList.valueOf(Color.BLACK)
        // A list without states is expected to reach the drawable unchanged, and a null mode still
        // applies the tint.
        SupportBase.applyIconTintMode(layout, button, plain, null)
        assertEquals(plain, drawable.tint)
    }

    @Test
    fun updateClickableState() {
        val button = CheckableImageButton(context)
        SupportBase.updateClickableState(button, null)
        // With neither a click nor a long-click listener, every interaction flag is expected off
        // and the button is left out of accessibility.
        assertFalse(button.isFocusable || button.isClickable || button.isPressable || button.isLongClickable)
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO, button.importantForAccessibility)
        button.setOnClickListener {}
        // The click listener is set first, so both listeners exist when the flags are recomputed.
        SupportBase.updateClickableState(button, View.OnLongClickListener { true })
        assertTrue(button.isFocusable && button.isClickable && button.isPressable && button.isLongClickable)
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, button.importantForAccessibility)
    }

    @Test
    fun toScaleType() {
        // These three pairs fix the mapping only for codes 0, 6 and 4.
        assertEquals(ImageView.ScaleType.FIT_XY, SupportBase.toScaleType(0))
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, SupportBase.toScaleType(6))
        assertEquals(ImageView.ScaleType.CENTER, SupportBase.toScaleType(4))
    }

    // Its assets are those of a package holding outer/inner/leaf and inner/leaf/stray; it counts the listings.
    class NestedAssetsActivity : FragmentActivity() {
        /**
         * The temporary package is a zip with empty entries under assets/, which the AssetManager
         * exposes as nested asset folders.
         */
        private val apk = File.createTempFile("assets", ".apk").apply {
            deleteOnExit()
            ZipOutputStream(outputStream()).use { zip ->
                listOf("outer/inner/leaf", "inner/leaf/stray").forEach { zip.putNextEntry(ZipEntry("assets/$it")) }
            }
        }
        /**
         * Built once per activity, so each getAssets call returns the same manager and only
         * advances the counter.
         */
        private val nestedAssets = AssetManager().apply { addAssetPath(apk.absolutePath) }
        var listings = 0

        override fun getAssets() = nestedAssets.also { listings++ }
    }

    // The root's walk returns; the walk of outer stays inside it: it lists outer and outer/inner/leaf, and not the root's inner/leaf.
    @Test
    fun scanAssetsWalksNestedFolders() {
        val activity = Robolectric.buildActivity(NestedAssetsActivity::class.java).setup().get()
        // The root is scanned first and the counter then reset, so only the walk from outer is
        // measured.
        SupportBase.scanAssets(activity, "")
        activity.listings = 0
        SupportBase.scanAssets(activity, "outer")
        assertEquals(2, activity.listings)
    }
}
