package de.evrizo.im.newvisual.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.evrizo.im.model.CountryDescriptor;
import de.evrizo.im.util.managers.CountriesManager;

/**
 * Countries of the Beep registration spinner, with caption and letter rows that cannot be
 * selected. The country of isoCountry is selected at the start.
 */
public class CountryAdapter extends ArrayAdapter<CountryDescriptor> {

    private final CountriesManager manager;

    public CountryAdapter(String isoCountry, Context context) {
        this(new CountriesManager(), isoCountry, context);
    }

    private CountryAdapter(CountriesManager manager, String isoCountry, Context context) {
        super(context, android.R.layout.simple_spinner_item, manager.getAllCountries(isoCountry));
        this.manager = manager;
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public int getPosition() {
        return manager.getPosition();
    }

    public void setSelected(int position) {
        manager.setSelected(position);
    }

    public void setSelected(String iso) {
        manager.setSelected(iso);
    }

    public boolean isPositionSelectable(int position) {
        return manager.isPositionSelectable(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return isPositionSelectable(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return setText(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return setText(super.getDropDownView(position, convertView, parent), position);
    }

    private View setText(View view, int position) {
        CountryDescriptor country = getItem(position);
        ((TextView) view).setText(country.isCountry() ? country.getCountryNameAndCode() : country.getCountryName());
        return view;
    }
}
