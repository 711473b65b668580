/*
 * Shows the activity's FG_OMS_PARTS as a scrolling list and passes put-away taps to the host
 * activity, which must implement PutAwayListener. onAttach captures the listener, onResume
 * rebuilds the list and the home button on every resume, and onDetach drops the listener, so the
 * list depends on resuming only while attached to a TeldaViaMainActivity.
 */
package app.teldavia

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import corp.logistics.matrixmobilescan.DomainObjects.FGOMSPart
import corp.logistics.matrixmobilescan.TeldaVia.TeldaViaMainActivity
import corp.logistics.matrixmobilescan.Support.R

class FGOMSPartListFragment : Fragment(){
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only between those two calls.
     */
    private var listener: PutAwayListener? = null

    override fun onResume() {
        super.onResume()

        requireView()
            .findViewById<RecyclerView>(R.id.partList)
            .setHasFixedSize(true)

        requireView()
            .findViewById<RecyclerView>(R.id.partList)
            .layoutManager = LinearLayoutManager(this.view?.context)

        // A new adapter is built on each resume, so the list shows FG_OMS_PARTS as it stands at
        // that moment; the cast throws if the host is not a TeldaViaMainActivity.
        requireView()
            .findViewById<RecyclerView>(R.id.partList)
            .adapter = FGOMSPartAdapter(
            (this.activity as TeldaViaMainActivity).mTeldaVia.FG_OMS_PARTS
            , listener!!)

        requireView().findViewById<Button>(R.id.homeButton).setOnClickListener {

            val act = (this.activity as TeldaViaMainActivity)
            val appbar = act.findViewById<AppBarLayout>(R.id.appBar)
            appbar.setExpanded(false, true)

            // Replaces the container's content with a SplitFragment and records the change on the
            // back stack under "Home", so Back returns to this list.
            this.fragmentManager!!.beginTransaction()
                .replace(R.id.frmContainer, SplitFragment.create())
                .addToBackStack("Home")
                .commit()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PutAwayListener) {
            listener = context
        } else {
            // A host that does not implement the interface fails here at attach time, not on the
            // first tap.
            throw RuntimeException("$context must implement OnPutAwayInteractionListener")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_fgomspart_list, container, false)
        }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface PutAwayListener {
        fun onPutAwayRequested(part: FGOMSPart)
    }

    companion object {

        fun newInstance() = FGOMSPartListFragment()
    }
}
