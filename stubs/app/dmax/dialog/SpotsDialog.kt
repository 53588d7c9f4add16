// Stand-in for dmax.dialog.SpotsDialog's Builder, which the served 0.7 lacks: a plain AlertDialog
// that shows the message set on it.
package dmax.dialog

import android.app.AlertDialog
import android.content.Context

class SpotsDialog {
    class Builder {
        private var context: Context? = null
        private var cancelable = true

        fun setContext(context: Context) = apply { this.context = context }

        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        fun build(): AlertDialog = AlertDialog.Builder(context).setCancelable(cancelable).create()
    }
}
