/*
 * Sets the action bar icon to the selected organisation's image, which Picasso loads
 * asynchronously and which is scaled to a square with transparent space on its right. When no
 * image is set, a bundled drawable is used instead, and nothing happens without an action bar.
 */
package com.pelnobex.campusm.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import com.pelnobex.campusm.Dbg
import com.pelnobex.campusm.bigskyu.R
import com.pelnobex.campusm.universalApp.UniversalAppMinionsManager
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

fun setActionBarIcon(context: Context, actionBar: ActionBar?) {

    if (actionBar == null) { return }

    actionBar.setDisplayOptions(
            ActionBar.DISPLAY_SHOW_HOME or
                    ActionBar.DISPLAY_SHOW_TITLE)


    if (UniversalAppMinionsManager.getMinionOrgImage() != null) {
        Picasso.get().load(UniversalAppMinionsManager.getMinionOrgImage()).into(object : Target {

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                // A failed load only logs, so the current icon stays in place.
                Dbg.e("ActionBarUtil", e?.message)
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {

                // Sizes are converted from dp to pixels. At density 2.0, 36dp gives 72px and 8dp
                // gives 16px, so the final icon is 88 by 72.
                val iconPixels : Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36.0f, context.resources.displayMetrics)
                val paddingPixels : Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, context.resources.displayMetrics)

                val iconSize : Int = iconPixels.toInt()
                val paddingSize : Int = paddingPixels.toInt()

                if (bitmap != null) {
                    val scaledBitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true)

                    // The extra width stays transparent because the scaled icon is drawn at the
                    // origin, which leaves a gap before the title.
                    val paddedIcon = Bitmap.createBitmap(scaledBitmap.width + paddingSize,
                            scaledBitmap.height,
                            Bitmap.Config.ARGB_8888)

                    val canvas = Canvas(paddedIcon)

                    canvas.drawBitmap(scaledBitmap, Matrix(), null)
                    actionBar.setIcon(BitmapDrawable(context.resources, paddedIcon))
                }

            }
        })
    }
    else {
        // Fallback when no organisation image exists.
        actionBar.setIcon(ContextCompat.getDrawable(context, R.drawable.ab_space_between_icon_and_title_ic))
    }
}
