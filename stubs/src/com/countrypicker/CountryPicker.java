// Stand-in for the country picker library's CountryPicker (not served by the registry).
package com.countrypicker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A dialog listing the countries that java.util.Locale knows, by display name; a tap calls the
 * listener with the country's name and ISO 3166 code.
 */
public class CountryPicker extends DialogFragment {

    private static final String ARG_TITLE = "title";

    private CountryPickerListener listener;

    public static CountryPicker newInstance(String title) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null && getArguments() != null) {
            getDialog().setTitle(getArguments().getString(ARG_TITLE));
        }

        final List<String[]> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new String[]{new Locale("", code).getDisplayCountry(), code});
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(countries, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return collator.compare(a[0], b[0]);
            }
        });
        List<String> names = new ArrayList<>();
        for (String[] country : countries) {
            names.add(country[0]);
        }

        // This stub shows a plain list of country names with no search field, unlike the country
        // picker library, whose dialog has a search box that filters the list as the user types.
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    String[] country = countries.get(position);
                    listener.onSelectCountry(country[0], country[1]);
                }
            }
        });
        return listView;
    }
}
