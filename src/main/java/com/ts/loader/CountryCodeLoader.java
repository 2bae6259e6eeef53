package com.ts.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.ts.util.PhoneNumbers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An {@link AsyncTaskLoader} that lists every supported region with its
 * country name and dialing code, sorted by country name.
 */
public final class CountryCodeLoader extends AsyncTaskLoader {
  public CountryCodeLoader(Context context) {
    super(context);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public List<Map> loadInBackground() {
    // One entry per supported region, so the list size equals the region count.
    Set<String> supportedRegions = PhoneNumberUtil.getInstance().getSupportedRegions();
    List<Map> countryCodes = new ArrayList<Map>(supportedRegions.size());

    for (String region : supportedRegions) {
      Map<String, String> info = new HashMap<String, String>(2);
      // The keys "country_name" and "country_code" are the ones CountryCodeComparator and callers
      // read.
      info.put("country_name", PhoneNumbers.getCountryName(region));
      // The dialing code gets a leading plus, e.g. region "US" gives "+1".
      info.put("country_code", "+" + String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(region)));
      // The region, e.g. "US", is what a chosen row stores as the country.
      info.put("region", region);
      countryCodes.add(info);
    }

    // Sorting is by plain String.compareTo, so it is case-sensitive and not locale-aware.
    Collections.sort(countryCodes, new CountryCodeComparator());

    return countryCodes;
  }
}
