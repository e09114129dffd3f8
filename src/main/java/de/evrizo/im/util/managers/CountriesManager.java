/*
 * Reads a raw resource of colon-separated lines into a list of country entries and caption
 * entries, remembers which position is selected, and reports whether a position holds a country.
 * getAllCountries must run before setSelected(String) or isPositionSelectable, because both read
 * the list it fills. The list and the alphabet live on the instance and are never cleared, so a
 * second call appends to the first result.
 */
package de.evrizo.im.util.managers;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.CountryDescriptor;
import de.evrizo.im.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class CountriesManager {

    /**
     * Reflection target: a caption line's first field names a field of this class whose int value
     * is the string resource id.
     */
    Class res = R.string.class;
    List<CountryDescriptor> list = new ArrayList<CountryDescriptor>();
    Vector<Character> alphabet = new Vector<Character>();

    /**
     * Zero also means "no match yet", so the ISO match can never choose position 0, and
     * getAllCountries falls back to 1 when nothing matched.
     */
    int selectedPosition = 0;

    /**
     * @param countryISO ISO code of local country
     * @return list of all countries with their caption items
     */
    public List<CountryDescriptor> getAllCountries(String countryISO) {

        try {

            InputStream inputStream = IMplusApp.getInstance().getApplicationContext().getResources().openRawResource(
                    de.evrizo.implusfull.R.raw.countryphonecodes
            );

            InputStreamReader inputreader = new InputStreamReader(inputStream);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line;
            String[] item;
            int counter = 0;
            int captionscounter = 0;

            // A line with four fields is a country, read as name, two ISO codes and a dial code,
            // so "NAME:AA:AAA:12" becomes "+12" with the name "Name". Any other field count is a
            // caption.
            while (( line = buffreader.readLine()) != null) {
                item = line.split(":");
                try {
                    if( item.length == 4 ) {
                        char makecap = item[0].charAt(0);

                        // A single-letter heading is added only after two caption lines have been
                        // read, and only before the first country with a new initial. Counter also
                        // counts the heading, so it always equals the index at which the next
                        // entry lands.
                        if(!alphabet.contains(makecap) && captionscounter ==2) {
                            alphabet.add(makecap);
                            list.add( new CountryDescriptor( "" + makecap));
                            counter++;
                        }

                        list.add( new CountryDescriptor("+" + item[3], WordUtils.capitalize(item[0].toLowerCase()), item[1], item[2] ));

                        if( StringUtils.equals( countryISO, item[1] ) ||
                                StringUtils.equals( countryISO, item[2] ) ) {
                            // Only the first matching country is kept as the selection.
                            if( selectedPosition == 0 )
                                selectedPosition = counter;
                            Logger.d("Determined iso code from sim matched at" + line );
                        }
                    } else {
                        captionscounter ++;
                        list.add(  new CountryDescriptor( IMplusApp.getInstance().getResources().getString(
                                res.getField(item[0]).getInt(null))));
                    }
                    counter++;
                } catch( Exception e ) {
                    Logger.d("Can't add country: " + line );
                }
            }
        } catch (IOException ioe) {
            Logger.e("Failed to load file", ioe );
        }

        /* if any match is not aquired, set to first country item */
        if( selectedPosition == 0 )
            selectedPosition = 1;

        return list;
    }

    public int getPosition() {
        return selectedPosition;
    }

    public void setSelected(int position) {
        selectedPosition = position;
    }

    /**
     * Linear scan in which the first entry with either ISO code equal to value wins. If nothing
     * matches, the current selection stays.
     */
    public void setSelected(String value) {
        for (int ictr = 0; ictr < list.size(); ictr++)
            if (StringUtils.equals(value, list.get(ictr).getISOCountryCode())
                    || StringUtils.equals(value, list.get(ictr).getISOCountryCode2())) {
                selectedPosition = ictr;
                break;
            }
    }

    /**
     * A position outside the list throws IndexOutOfBoundsException.
     */
    public boolean isPositionSelectable( int position ) {
        return list.get(position).isCountry();
    }
}
