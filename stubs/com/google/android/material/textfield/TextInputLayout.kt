// Stand-in for Material's TextInputLayout (Google's repository is not reachable): a LinearLayout.
package com.google.android.material.textfield

import android.content.Context
import android.widget.LinearLayout

open class TextInputLayout(context: Context) : LinearLayout(context)
