/*
 * Holds small screens built in code from plain views, plus helpers to pass arguments as
 * Serializable bundle entries. The QR screen encodes a payment as an SPD string, the rating dialog
 * sends a star rating on a worker thread and refreshes its delegate on the main thread, and the
 * editor screen saves an item and goes back when the server confirms.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import cz.jalmevel.cityguide.model.Payment
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.et_kutils.*
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import java.io.Serializable
import kotlin.concurrent.thread

interface IRefreshDelegate {
    fun refresh()
}

fun <F : Fragment> F.withArgs(vararg args: Pair<String, Serializable?>) = apply {
    // Replaces any existing arguments; a null value is stored as a null entry.
    arguments = Bundle().apply { args.forEach { putSerializable(it.first, it.second) } }
}

/**
 * Throws when the fragment has no arguments; a key that was never set gives null.
 */
fun Fragment.arg(key: String) = requireArguments().getSerializable(key)

private fun Fragment.column(vararg views: View) = LinearLayout(requireContext()).apply {
    orientation = LinearLayout.VERTICAL
    // Every screen built with column gets the same 16dp padding on all sides.
    setPadding(16.dp, 16.dp, 16.dp, 16.dp)
    views.forEach { addView(it) }
}

private fun Fragment.text(text: CharSequence?) = TextView(requireContext()).apply { this.text = text }

class ProfileFragmentEmailNotVerified : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        column(text("Přihlaste se a ověřte svůj e-mail."))
}

class MplaPriceListFragment : Fragment() {
    companion object {
        fun newInstance(parkingId: String, title: String) = MplaPriceListFragment().withArgs("parkingId" to parkingId, "title" to title)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        column(text(arg("title") as String), text("Ceník parkoviště ${arg("parkingId")}"))
}

class PromoDialog : DialogFragment() {
    companion object {
        fun newInstance(code: String) = PromoDialog().withArgs("code" to code)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?) = AlertDialog.Builder(requireContext())
        .setTitle("Slevový kód").setMessage(arg("code") as String).setPositiveButton(android.R.string.ok, null).create()
}

/** A QR code of the payment in the Czech SPD format. */
class QrCodeFragment : Fragment() {
    companion object {
        fun newInstance(payment: Payment?, title: String?) = QrCodeFragment().withArgs("payment" to payment, "title" to title)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val payment = arg("payment") as? Payment
        // Null parts are left out: account A and amount 100 with no message give
        // SPD*1.0*ACC:A*AM:100*CC:CZK.
        val spd = listOfNotNull("SPD*1.0", payment?.account?.let { "ACC:$it" }, payment?.amount?.let { "AM:$it" }, "CC:CZK",
            payment?.message?.let { "MSG:$it" }).joinToString("*")
        val matrix = QRCodeWriter().encode(spd, BarcodeFormat.QR_CODE, 256, 256)
        val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565)
        // Copies the encoder's bit matrix into the bitmap one pixel at a time, black for a set
        // bit.
        for (x in 0 until 256) for (y in 0 until 256) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        // Without a title the payment message is shown; the SPD text serves as the image's content
        // description.
        return column(text(arg("title") as String? ?: payment?.message), ImageView(requireContext()).apply {
            setImageBitmap(bitmap)
            contentDescription = spd
        })
    }
}

class RatingDialogFragment : DialogFragment() {
    companion object {
        /**
         * The delegate is kept in a field, not in the arguments, so a dialog recreated by the
         * system has none and the refresh is skipped.
         */
        fun newInstance(ratingId: String, delegate: IRefreshDelegate) = RatingDialogFragment().withArgs("ratingId" to ratingId).also { it.delegate = delegate }
    }

    private var delegate: IRefreshDelegate? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        val stars = RatingBar(requireContext()).apply { numStars = 5; stepSize = 1f }
        val comment = EditText(requireContext()).apply { hint = "Komentář" }
        return AlertDialog.Builder(requireContext()).setTitle("Hodnocení").setView(column(stars, comment))
            .setPositiveButton("Odeslat") { _, _ ->
                val ratingId = arg("ratingId") as String
                // Read into a local at click time, so the worker thread uses that value.
                val delegate = delegate
                thread {
                    CityguideClient.instance.sendRating(ratingId, stars.rating.toInt(), comment.text.toString())
                    // refresh is posted to the main looper because the send ran on the worker
                    // thread.
                    Handler(Looper.getMainLooper()).post { delegate?.refresh() }
                }
            }.setNegativeButton(android.R.string.cancel, null).create()
    }
}

/** The title and category of the user's own item, saved to the editor server. */
class EditorItemFragment : Fragment() {
    companion object {
        /**
         * Categories are copied into an ArrayList so they can be stored as Serializable.
         */
        fun newInstance(editorItem: EditorItem, categories: List<String>) =
            EditorItemFragment().withArgs("item" to editorItem, "categories" to ArrayList(categories))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val item = arg("item") as EditorItem
        val title = EditText(requireContext()).apply { setText(item.title) }
        @Suppress("UNCHECKED_CAST")
        val category = Spinner(requireContext()).apply {
            adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, arg("categories") as List<String>)
        }
        return column(title, category, Button(requireContext()).apply {
            text = "Uložit"
            setOnClickListener {
                // The save sends a copy with the edited title and the selected category, which may
                // be null when the list is empty.
                CityguideClient.getEditorInstance().saveItem(item.copy(title = title.text.toString()), category.selectedItem as? String).observeOnce {
                    // Only a success response whose body has errorCode 200 counts as saved; then
                    // the screen closes.
                    if ((it as? ApiSuccessResponse)?.body?.errorCode == 200) {
                        toast("Uloženo")
                        activity?.onBackPressed()
                    } else toast("Uložení se nepodařilo")
                }
            }
        })
    }
}
