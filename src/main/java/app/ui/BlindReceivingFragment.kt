/*
 * Collects a conveyance id from a single text field and hands it, trimmed, to the host activity,
 * which must implement OnConveyanceIdListener. onAttach captures the host as the listener and
 * onDetach clears it. The Create button's click handler does the validation, and the keyboard
 * action handler only forwards to that click, so both paths share the same checks.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import corp.logistics.matrixmobilescan.Support.R

class BlindReceivingFragment : Fragment() {
    private var listener: OnConveyanceIdListener? = null

    /**
     * Implemented by the hosting activity, which receives the id only after it passes the
     * non-blank check.
     */
    interface OnConveyanceIdListener {
        fun onConveyanceIdEntered(conveyanceId: String)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view,savedInstanceState)


        requireView().findViewById<Button>(R.id.btnCreate).setOnClickListener {

            // Text that is null, empty or only whitespace fails. For example, "  C12 " passes and
            // is sent as "C12".
            if (requireView().findViewById<TextInputEditText>(R.id.txtConveyanceId).text.isNullOrEmpty() ||
                requireView().findViewById<TextInputEditText>(R.id.txtConveyanceId).text!!.trim().isBlank()
            ) {
                requireView().findViewById<TextInputEditText>(R.id.txtConveyanceId).error = "Conveyance Id Required"
            } else {
                listener?.onConveyanceIdEntered(requireView().findViewById<TextInputEditText>(R.id.txtConveyanceId).text?.trim().toString())
            }


        }

        // Done, unspecified, or an action equal to the button's id triggers the Create click and
        // returns true to consume the event. Any other action returns false and keeps the
        // keyboard's default handling.
        requireView().findViewById<TextInputEditText>(R.id.txtConveyanceId).setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            when (actionId) {
                EditorInfo.IME_ACTION_UNSPECIFIED -> {
                    requireView().findViewById<Button>(R.id.btnCreate).performClick()
                    true
                }
                EditorInfo.IME_ACTION_DONE -> {
                    requireView().findViewById<Button>(R.id.btnCreate).performClick()
                    true
                }
                R.id.btnCreate -> {
                    requireView().findViewById<Button>(R.id.btnCreate).performClick()
                    true
                }

                else ->
                    false
            }

        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only the context can act as the listener, so a host that does not implement the
        // interface fails when the fragment attaches rather than when the button is pressed.
        listener = if (context is OnConveyanceIdListener) {
            context
        } else {
            throw RuntimeException(
                "$context must implement OnBlindReceivingFragmentListener")
        }


    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                             savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_new_blind_receiving, container, false);
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the click handler's safe call does nothing once the fragment has left its
        // host.
        listener = null
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {


          fun newInstance(): BlindReceivingFragment {
            val fragment = BlindReceivingFragment()
            return fragment
        }
    }
}
