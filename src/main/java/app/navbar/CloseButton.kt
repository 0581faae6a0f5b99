/*
 * A button preset with the fixed label Close.
 */
package app.navbar

import android.content.Context
import android.widget.Button

class CloseButton(context: Context) : Button(context) {
    init {
        text = "Close"
    }
}
