package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import uk.co.dorvifen.fabricmobile.devapp.R

/** A dialog that shows a loading message while the storefront waits. */
abstract class LoadingDialogFragment(private val messageId: Int) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext()).setMessage(messageId).create()
    }

    /**
     * Callers dismiss from worker threads, so the dismissal runs on the main thread; one made
     * before the dialog was shown is ignored.
     */
    override fun dismiss() {
        Handler(Looper.getMainLooper()).post {
            if (fragmentManager != null) dismissAllowingStateLoss()
        }
    }
}

class LoadingPricesFragment : LoadingDialogFragment(R.string.loading_prices) {
    companion object {
        fun newInstance() = LoadingPricesFragment()
    }
}
