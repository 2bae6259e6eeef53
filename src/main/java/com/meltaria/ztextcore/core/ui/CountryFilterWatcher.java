/*
 * Text watcher that filters the country selection list as the user types, passing the whole
 * current text to the list adapter's filter after each edit.
 */
package com.meltaria.ztextcore.core.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.SimpleAdapter;

final class CountryFilterWatcher implements TextWatcher {
    final CountrySelectionFragment fragment;

    CountryFilterWatcher(final CountrySelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void afterTextChanged(final Editable s) {
        // Edits made before the adapter is set are ignored. The cast assumes a SimpleAdapter, and
        // Filter.filter runs asynchronously, so the list updates a moment later.
        if (this.fragment.getListAdapter() != null) {
            ((SimpleAdapter) this.fragment.getListAdapter()).getFilter().
                    filter(s.toString());
        }
    }

    @Override
    public final void beforeTextChanged(final CharSequence s, final int start,
            final int count, final int after) { }

    @Override
    public final void onTextChanged(final CharSequence s, final int start,
            final int before, final int count) { }
}
