// Stand-in for the country picker library's CountryPickerListener (not served by the registry).
package com.countrypicker;

public interface CountryPickerListener {

    void onSelectCountry(String name, String code);
}
