package com.meltaria.ztextcore.core.ui;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.ViewIds;
import com.ts.loader.CountryCodeLoader;

import java.util.List;
import java.util.Map;

/**
 * The countries with their dialing codes under a filter box. The chosen country's region is
 * stored under "pref_country_code", the country of numbers without a country code.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class CountrySelectionFragment extends ListFragment
    implements LoaderManager.LoaderCallbacks<List<Map>> {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(LayoutIds.countrySelection, container, false);
    ((EditText) view.findViewById(ViewIds.countryFilter))
        .addTextChangedListener(new CountryFilterWatcher(this));
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // CountryCodeLoader does not start loading by itself.
    getLoaderManager().initLoader(0, null, this).forceLoad();
  }

  @Override
  public void onListItemClick(ListView list, View view, int position, long id) {
    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("pref_country_code",
        (String) ((Map) getListAdapter().getItem(position)).get("region")).commit();
    getActivity().finish();
  }

  public Loader<List<Map>> onCreateLoader(int id, Bundle args) {
    return new CountryCodeLoader(getActivity());
  }

  public void onLoadFinished(Loader<List<Map>> loader, List<Map> countries) {
    setListAdapter(new SimpleAdapter(getActivity(), (List) countries,
        android.R.layout.simple_list_item_2, new String[] {"country_name", "country_code"},
        new int[] {android.R.id.text1, android.R.id.text2}));
  }

  public void onLoaderReset(Loader<List<Map>> loader) {
    setListAdapter(null);
  }
}
