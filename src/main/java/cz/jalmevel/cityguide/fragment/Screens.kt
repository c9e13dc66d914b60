package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.EditorErrorResponse
import cz.jalmevel.cityguide.model.Payment
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import kotlin.concurrent.thread

interface IRefreshDelegate {
    fun refresh()
}

private fun Fragment.column(vararg views: View) = LinearLayout(requireContext()).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(16.dp, 16.dp, 16.dp, 16.dp)
    views.forEach { addView(it) }
}

/** Where a signed-out user is sent to sign in and verify the e-mail. */
class ProfileFragmentEmailNotVerified : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        column(TextView(requireContext()).apply { text = "Přihlaste se a ověřte svůj e-mail." })
}

class MplaPriceListFragment : BaseDynamicWidgetFragmentV2(false) {
    companion object {
        fun newInstance(parkingId: String, title: String) = MplaPriceListFragment().apply {
            arguments = Bundle().apply { putString("parkingId", parkingId); putString("title", title) }
        }
    }

    override fun getSectionTitle() = requireArguments().getString("title") ?: ""

    override fun showData() {
        w.adapter?.updateData(MyDynamicWidgetListModel().apply {
            add(TextWidget().apply { text = getSectionTitle() })
            add(TextWidget().apply { text = "Ceník parkoviště ${requireArguments().getString("parkingId")}" })
        })
        w.hideLoading()
    }
}

class PromoDialog : DialogFragment() {
    companion object {
        fun newInstance(code: String) = PromoDialog().apply { arguments = Bundle().apply { putString("code", code) } }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle("Slevový kód").setMessage(requireArguments().getString("code")).setPositiveButton(android.R.string.ok, null).create()
}

/** A QR code of the payment (the Czech SPD payment format). */
class QrCodeFragment : Fragment() {
    companion object {
        fun newInstance(payment: Payment?, title: String?) = QrCodeFragment().apply {
            arguments = Bundle().apply { putSerializable("payment", payment); putString("title", title) }
        }

        fun spd(payment: Payment) = listOfNotNull("SPD*1.0", payment.account?.let { "ACC:$it" }, payment.amount?.let { "AM:$it" },
            "CC:CZK", payment.message?.let { "MSG:$it" }).joinToString("*")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val payment = requireArguments().getSerializable("payment") as? Payment
        val matrix = QRCodeWriter().encode(payment?.let { spd(it) } ?: "", BarcodeFormat.QR_CODE, 256, 256)
        val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565)
        for (x in 0 until 256) for (y in 0 until 256) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        return column(TextView(requireContext()).apply { text = requireArguments().getString("title") ?: payment?.message },
            ImageView(requireContext()).apply { setImageBitmap(bitmap); contentDescription = payment?.let { spd(it) } })
    }
}

/** Stars and a comment sent to the server; then the delegate refreshes. */
class RatingDialogFragment : DialogFragment() {
    companion object {
        fun newInstance(ratingId: String, delegate: IRefreshDelegate) = RatingDialogFragment().apply {
            arguments = Bundle().apply { putString("ratingId", ratingId) }
            this.delegate = delegate
        }
    }

    private var delegate: IRefreshDelegate? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val stars = RatingBar(requireContext()).apply { numStars = 5; stepSize = 1f }
        val comment = EditText(requireContext()).apply { hint = "Komentář" }
        return AlertDialog.Builder(requireContext()).setTitle("Hodnocení").setView(column(stars, comment))
            .setPositiveButton("Odeslat") { _, _ ->
                val ratingId = requireArguments().getString("ratingId")!!
                val delegate = delegate
                thread {
                    CityguideClient.instance.sendRating(ratingId, stars.rating.toInt(), comment.text.toString())
                    stars.post { delegate?.refresh() }
                }
            }.setNegativeButton(android.R.string.cancel, null).create()
    }
}

/** The title and category of the user's own item, saved to the editor server. */
class EditorItemFragment : Fragment() {
    companion object {
        fun newInstance(editorItem: EditorItem, categories: List<String>) = EditorItemFragment().apply {
            arguments = Bundle().apply { putSerializable("item", editorItem); putStringArrayList("categories", ArrayList(categories)) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val item = requireArguments().getSerializable("item") as EditorItem
        val title = EditText(requireContext()).apply { setText(item.title) }
        val category = Spinner(requireContext()).apply {
            adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, requireArguments().getStringArrayList("categories")!!)
        }
        val save = Button(requireContext()).apply {
            text = "Uložit"
            gravity = Gravity.CENTER
            setOnClickListener {
                CityguideClient.getEditorInstance().saveItem(item.copy(title = title.text.toString()), category.selectedItem as? String).observeOnce {
                    if (((it as? ApiSuccessResponse)?.body as? EditorErrorResponse)?.errorCode == 200) {
                        toast("Uloženo")
                        activity?.onBackPressed()
                    } else toast("Uložení se nepodařilo", Toast.LENGTH_LONG)
                }
            }
        }
        return column(title, category, save)
    }
}
