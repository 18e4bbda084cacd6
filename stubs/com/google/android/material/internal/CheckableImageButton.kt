// Stand-in for Material's CheckableImageButton (Google's repository is not reachable): an ImageButton with a pressable flag.
package com.google.android.material.internal

import android.content.Context
import android.widget.ImageButton

open class CheckableImageButton(context: Context) : ImageButton(context) {
    var isPressable = true
}
