/*
 * Shows a dialog of countries that the user can filter by name prefix and pick from. onCreateView
 * finds the list and search box. onActivityCreated builds the adapter and observes the
 * activity-scoped CameraViewModel, whose resource data becomes the cached country list. Typing
 * filters that cache into the adapter, and a pick goes to the fragment's own selection view model
 * and flags the camera view model.
 */
package app.ui.agreement.countries

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.network.Resource2
import com.gallaza.gallazaSdk.UI.CountriesSelectionView.Country
import com.gallaza.gallazaSdk.UI.CountriesSelectionView.CountriesAdapter
import com.gallaza.gallazaSdk.core.ui.viewmodel.CameraViewModel
import com.gallaza.gallazaSdk.initialagreement.ui.viewmodels.CountriesSelectionViewModel
import com.gallaza.idenfysdk.core.extensions.livedataextensions.FragmentDialogLifecycleFragment
import com.gallazaSdk.R

class CountriesDialogFragment : FragmentDialogLifecycleFragment() {

    companion object {
        fun newInstance(): CountriesDialogFragment {
            return CountriesDialogFragment()
        }
    }

    /**
     * Scoped to this fragment, so it lives only as long as the dialog, unlike cameraViewModel,
     * which is shared through the activity.
     */
    val countriesSelectionViewModel: CountriesSelectionViewModel by lazy { ViewModelProviders.of(this)[CountriesSelectionViewModel::class.java] }

    private var cameraViewModel: CameraViewModel? = null
    private var adapter: CountriesAdapter? = null

    private var recyclerView: RecyclerView? = null
    private lateinit var searchView: SearchView

    /**
     * Full list from the last observed resource; search always filters this, not the adapter's
     * current subset.
     */
    private var countries: List<Country>? = null
    private var listener: CountriesDialogListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        cameraViewModel = ViewModelProviders.of(requireActivity()).get(
            CameraViewModel::class.java
        )

        setStyle(STYLE_NO_TITLE, R.style.DialogStyle)
    }

    override fun onResume() {
        // Widens the window to the screen width and centres it each time the dialog resumes,
        // before super.onResume() runs.
        if (dialog.window != null) {
            dialog.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            dialog.setCanceledOnTouchOutside(true)

            val point = Point()
            dialog.window!!.windowManager.defaultDisplay.getSize(point)
            dialog.window!!.setGravity(Gravity.CENTER)
        }
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        //the dialog should be closed when user clicks outside
        dialog.setCanceledOnTouchOutside(true)
        isCancelable = true

        super.onViewCreated(view, savedInstanceState)
        view.findViewById<SearchView>(R.id.countries_search_view).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                val countrySearchResult = mutableListOf<Country>()

                // Before the observer delivers data there is nothing to filter, so the text change
                // is simply consumed.
                if (countries == null) {
                    return true
                }

                // Keep the countries whose name starts with the typed text, ignoring case
                for(i in 0 until countries!!.size) {
                    // Typing "ge" keeps "Germany" and "Georgia" but not "Nigeria". The length
                    // check stops substring from throwing on names shorter than the typed text,
                    // and an empty query keeps every country.
                    if(countries!![i].countryName.length >= newText.length && countries!![i].countryName.substring(0, newText.length).equals(newText,true)) {
                        countrySearchResult.add(countries!![i])
                    }
                }
                adapter!!.replaceItems(countrySearchResult)
                return true
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val layoutManager = LinearLayoutManager(activity)
        // recyclerView was found in onCreateView, which runs earlier, so the new adapter can
        // attach here.
        adapter = CountriesAdapter(activity, object : CountriesAdapter.CountrySelectionListener {
            override fun onCountrySelected(country: Country) {
                countriesSelectionViewModel.selectCountry(country)
                cameraViewModel!!.setCameraReady(true)
            }
        })
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = layoutManager

        // Observed with the view lifecycle, so updates stop after onDestroyView; countriesObserver
        // is a property and already exists here.
        cameraViewModel!!.countries.observe(viewLifecycleOwner!!, countriesObserver)
    }

    private val countriesObserver = Observer<Resource2<List<Country>>> {

        // Null emissions are ignored. A non-null resource replaces the cached list even when its
        // data is null, and the whole adapter is redrawn.
        if (it != null) {
            countries = it.data
            adapter!!.setItems(countries)
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        isCancelable = true
        val v = inflater.inflate(R.layout.fragment_countries_selection, container, false)
        recyclerView = v.findViewById(R.id.countries_recycler_view)
        searchView = v.findViewById(R.id.countries_search_view)

        return v
    }

    override fun onAttach(context: Context?) {
        // The listener is kept only when the host context implements the interface; otherwise it
        // stays null.
        if (context is CountriesDialogListener) {
            listener = context
        }
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
        listener?.let {
            listener = null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching the adapter and layout manager lets the destroyed view release them, while the
        // fragment itself may outlive it.
        recyclerView?.adapter = null
        recyclerView?.layoutManager = null
        recyclerView = null
    }

    interface CountriesDialogListener

}
