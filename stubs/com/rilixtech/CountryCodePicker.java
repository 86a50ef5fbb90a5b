/*
 * Stand-in for the country-code picker view of a library no registry serves: a Spinner over a
 * handful of countries, India selected by default. Choosing another country calls the
 * OnCountryChangeListener.
 */
package com.rilixtech;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

public class CountryCodePicker extends Spinner {

    public interface OnCountryChangeListener {
        void onCountrySelected(Country selectedCountry);
    }

    /**
     * This stub offers only eight countries, unlike the library's picker, which lists the full set
     * of countries.
     */
    private static final List<Country> COUNTRIES = Arrays.asList(
            new Country("in", "91", "India"),
            new Country("us", "1", "United States"),
            new Country("gb", "44", "United Kingdom"),
            new Country("ae", "971", "United Arab Emirates"),
            new Country("sa", "966", "Saudi Arabia"),
            new Country("pk", "92", "Pakistan"),
            new Country("bd", "880", "Bangladesh"),
            new Country("np", "977", "Nepal"));

    private int selected = 0;
    private OnCountryChangeListener listener;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        ArrayAdapter<Country> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, COUNTRIES);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == selected) {
                    return;
                }
                selected = position;
                if (listener != null) {
                    listener.onCountrySelected(COUNTRIES.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public String getSelectedCountryCode() {
        return COUNTRIES.get(selected).getPhoneCode();
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        this.listener = listener;
    }
}
