package io.utk.ui.features.upload;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.utk.Constants;
import io.utk.content.model.Country;
import io.utk.creator.skin.R;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to show a list of all countries.
 *
 * The various countries are available from {@link R.string#countries_json}
 *
 * @see BaseAdapter
 * @see Country
 */
public class CountryPickerAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context        context;

    private List<Country>  countries;
    private ViewHolder     viewHolder;

    private static class ViewHolder {

        private ImageView ivFlag;
        private TextView  tvName;

    }

    /**
     * Builds the full list once. The string resource is Base64 text of a UTF-8 JSON object, and
     * each key and value become one Country. On an encoding or parse error an alert is shown and
     * the list keeps whatever was added so far, possibly nothing.
     */
    public CountryPickerAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;

        this.countries = new ArrayList<>();

        try {
            final String jsonString = new String(Base64.decode(context.getString(R.string.countries_json), Base64.DEFAULT), "UTF-8");
            final JSONObject jsonObject = new JSONObject(jsonString);

            final Iterator<String> iterator = jsonObject.keys();

            String countryKey;
            while (iterator.hasNext()) {
                countryKey = iterator.next();
                final String countryValue = jsonObject.getString(countryKey);

                LogUtils.log(CountryPickerAdapter.class, "Adding " + countryKey + ":" + countryValue + " to country list.");
                this.countries.add(new Country(countryKey, countryValue));
            }

            // Sorting by Country's own ordering gives a fixed display order regardless of the JSON
            // key order.
            Collections.sort(this.countries);
        } catch (UnsupportedEncodingException e) {
            Helper.showErrorAlert(context, "Failed to encode country list.", e, true);
        } catch (JSONException e) {
            Helper.showErrorAlert(context, "Failed to parse country JSON.", e, true);
        }
    }

    /**
     * This method returns the size of the {@link #countries} list.
     *
     * @return Size of {@link #countries}
     */
    @Override
    public int getCount() {
        return this.countries.size();
    }

    /**
     * This method is invoked when we need to get a {@link Country}
     * at a specific position.
     *
     * @param position
     *            Row to retrieve the {@link Country} from.
     * @return Item at specified position from the {@link #countries} list.
     */
    @Override
    public Country getItem(int position) {
        return this.countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids. This holds only because the list never changes after
        // construction.
        return position;
    }

    /**
     * This is a standard creator for a list.
     *
     * The flag is loaded using Picasso from www.iplocation.net
     * The text is then set using the name of the {@link Country}
     *
     * {@link Country} is the basic information object here!
     *
     * @see Picasso
     * @param convertView
     *            View we are currently editing.
     * @param parent
     *            Our container view.
     * @return The populated row view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Country country = this.countries.get(position);

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_item_country, parent, false);

            // viewHolder is a shared field reassigned on every call, so it always refers to the
            // row being bound.
            this.viewHolder = new ViewHolder();
            this.viewHolder.ivFlag = (ImageView) convertView.findViewById(io.utk.R.id.list_item_country_flag);
            this.viewHolder.tvName = (TextView) convertView.findViewById(io.utk.R.id.list_item_country_name);

            convertView.setTag(this.viewHolder);
        } else
            this.viewHolder = (ViewHolder) convertView.getTag();

        // The transparent placeholder clears a recycled row's previous flag while the new one
        // loads.
        Picasso.get()
                .load(String.format(Constants.STRING_FORMAT_LOCALE, "http://www.iplocation.net/images/flags/%1$s.gif", country.getCode()))
                .centerInside()
                .fit()
                .placeholder(new ColorDrawable(Color.TRANSPARENT))
                .into(this.viewHolder.ivFlag);
        this.viewHolder.tvName.setText(country.getName());

        return convertView;
    }

}
