// Stands in for the system document picker (DocumentsUI), which Robolectric's package manager
// lacks: an activity that resolves ACTION_OPEN_DOCUMENT / ACTION_GET_CONTENT for images, and the
// photos it offers, made as real image files (PNG, JPEG, WebP, optionally with an EXIF orientation).
package com.fenvolor.vpn.host

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.media.ExifInterface
import org.robolectric.Shadows.shadowOf
import java.io.File

object HostPicker {
    /** Registers the picker activity of [packageName]. */
    fun install(context: Context, packageName: String = "com.android.documentsui") {
        // Only the intent resolution is registered; no picker code runs, so a started picker
        // returns nothing until the test delivers a result, whereas DocumentsUI shows its UI and
        // answers.
        val component = ComponentName(packageName, "$packageName.picker.PickActivity")
        val manager = shadowOf(context.packageManager)
        manager.addActivityIfNotPresent(component)
        for (action in listOf(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT)) {
            manager.addIntentFilterForActivity(component, IntentFilter(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_OPENABLE)
                addDataType("*/*")
            })
        }
    }

    /**
     * Writes a [width]x[height] photo in [format] (png, jpeg, webp) to [file], its quadrants
     * painted with [colors] (top left, top right, bottom left, bottom right), with the EXIF
     * [orientation] when given (JPEG).
     */
    fun photo(file: File, width: Int, height: Int, format: String, orientation: Int? = null,
              colors: IntArray = intArrayOf(0xffff0000.toInt(), 0xff00ff00.toInt(), 0xff0000ff.toInt(), -1)): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        colors.forEachIndexed { i, color ->
            val x = (i % 2) * width / 2f
            val y = (i / 2) * height / 2f
            canvas.drawRect(x, y, x + width / 2f, y + height / 2f, Paint().apply { this.color = color })
        }
        val compress = when (format) {
            "png" -> Bitmap.CompressFormat.PNG
            "webp" -> Bitmap.CompressFormat.WEBP_LOSSY
            else -> Bitmap.CompressFormat.JPEG
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(compress, 90, it) }
        orientation?.let {
            ExifInterface(file.path).apply {
                setAttribute(ExifInterface.TAG_ORIENTATION, it.toString())
                saveAttributes()
            }
        }
        return file
    }
}
