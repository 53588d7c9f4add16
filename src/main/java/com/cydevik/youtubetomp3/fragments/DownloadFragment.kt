/*
 * Lets the user start an audio download from a typed link or from a video link found on the
 * clipboard. MainActivity calls initializeInputFields whenever its window gains focus; that call
 * clears the field, stores a valid clipboard link in copiedUrl and labels the button. The text
 * watcher then keeps the label in step with whether the field is empty. A click asks the activity
 * for permissions, falls back to copiedUrl when the field is blank, and either hands a valid link
 * to DownloadRepo or shows a toast.
 */
package com.cydevik.youtubetomp3.fragments

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.cydevik.youtubetomp3.MainActivity
import com.cydevik.youtubetomp3.R
import com.cydevik.youtubetomp3.databinding.FragmentDownloadBinding
import com.cydevik.youtubetomp3.repositories.DownloadRepo
import com.cydevik.youtubetomp3.utils.Utils

class DownloadFragment : Fragment(R.layout.fragment_download) {
    private lateinit var binding: FragmentDownloadBinding
    /**
     * Holds the clipboard text only when it passed isValidVideoUrl and is empty otherwise; the
     * watcher and the click handler both rely on this.
     */
    private var copiedUrl: String = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentDownloadBinding.bind(view)
        val activity = requireActivity() as MainActivity

        binding.edtDownloadLink.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // A non-empty field shows "Download". An empty field shows "Paste and Download" only
            // when copiedUrl holds a link. The label is compared first so it is set only when it
            // actually changes.
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    val currentText = binding.btnDownload.text.toString()
                    if (it.isNotEmpty()) {
                        if (currentText != BTN_TEXT_DOWNLOAD)
                            binding.btnDownload.text = BTN_TEXT_DOWNLOAD
                    } else {
                        if (copiedUrl.isNotEmpty()) {
                            if (currentText != BTN_TEXT_PASTE_AND_DOWNLOAD)
                                binding.btnDownload.text = BTN_TEXT_PASTE_AND_DOWNLOAD
                        } else if (currentText != BTN_TEXT_DOWNLOAD)
                            binding.btnDownload.text = BTN_TEXT_DOWNLOAD
                    }
                }
            }
        })

        binding.btnDownload.setOnClickListener {
            activity.requestPermissions()
            // Tells DownloadRepo whether the link came from the clipboard rather than being typed.
            var isPastedLink = false
            var link = binding.edtDownloadLink.text.toString().trim()
            // For a blank field, copiedUrl is put into the field and used. If copiedUrl is empty,
            // the checks below fail and the "valid complete link" toast is shown.
            if (Utils.isStringNullOrEmpty(link)) {
                isPastedLink = true
                binding.edtDownloadLink.setText(copiedUrl)
                link = copiedUrl
            }
            if (Utils.isValidVideoUrl(link)) {
                DownloadRepo(activity).downloadAudio(lifecycleScope, this@DownloadFragment, link, isPastedLink)
            } else if (link.startsWith("http") || link.startsWith("www") || link.contains(".co")) {
                Utils.displayToast(context, "Unable to download from that link at the moment. Please retry later", Toast.LENGTH_LONG)
            } else {
                Utils.displayToast(context, "Kindly enter a valid complete link", Toast.LENGTH_SHORT)
            }
        }
    }

    fun initializeInputFields() {
        // MainActivity can call this before the view exists, when binding is not yet set, so the
        // call is skipped until then.
        if (::binding.isInitialized) {
            if (binding.edtDownloadLink.text.toString().isNotEmpty()) {
                binding.edtDownloadLink.text.clear()
            }
            copiedUrl = try {
                val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Only the first clip item is read, and it is trimmed before validation.
                val link = if (clipboard.primaryClip != null && clipboard.primaryClip!!.itemCount > 0) {
                    clipboard.primaryClip?.getItemAt(0)?.text.toString().trim()
                } else ""
                if (Utils.isValidVideoUrl(link)) link else ""
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }

            val btnText = if (Utils.isValidVideoUrl(copiedUrl)) {
                BTN_TEXT_PASTE_AND_DOWNLOAD
            } else BTN_TEXT_DOWNLOAD

            binding.btnDownload.text = btnText
        }
    }

    companion object {
        /**
         * The watcher compares these labels with the button's current text, so they must match
         * exactly what is set on the button.
         */
        private const val BTN_TEXT_PASTE_AND_DOWNLOAD = "Paste and Download"
        private const val BTN_TEXT_DOWNLOAD = "Download"
    }
}
