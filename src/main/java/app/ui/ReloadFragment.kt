/*
 * Shows a reload screen over the activity content and sends taps on its button to the attached
 * context's onReloadRequested. show adds a new instance to android.R.id.content with a fade and
 * the tag "Reload". Attaching to a context that is not a ReloadListener throws. The listener is
 * held only between onAttach and onDetach.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import corp.logistics.matrixmobilescan.Support.R

class ReloadFragment : Fragment() {
    interface ReloadListener {
        fun onReloadRequested()
    }

    private var listener: ReloadListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val frag = inflater.inflate(R.layout.fragment_reload, container, false)
        frag.findViewById<Button>(R.id.btnReload).setOnClickListener { v -> onReloadClick(v) }
        return frag
    }

    private fun onReloadClick(v: View){
        // The listener is null after onDetach, so a tap then does nothing.
        listener?.onReloadRequested()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ReloadListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object Factory {
        /**
         * Each call adds another instance. The "Reload" tag lets callers find it with
         * findFragmentByTag, and commit applies the change asynchronously.
         */
        fun show(supportFragmentManager: FragmentManager)  {
             supportFragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .add(android.R.id.content, ReloadFragment(), "Reload")
                    .commit()
        }
    }
}
