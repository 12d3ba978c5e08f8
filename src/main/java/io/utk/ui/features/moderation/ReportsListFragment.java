/*
 * Fills the shared moderation list from the reports endpoint, one row per report. Each row is
 * titled with the upload's name, and its details hold the reason, message, reporter and time.
 */
package io.utk.ui.features.moderation;

import io.utk.creator.skin.R;
import io.utk.util.API;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads that users reported (URL_MODERATION_GET_REPORTED), newest report first: the upload's
 * name, the reason (report_types), the reporter's message, who and when.
 */
public class ReportsListFragment extends ModerationListFragment {

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.moderation_reports_title);
    }

    @Override
    public String url() {
        return API.URL_MODERATION_GET_REPORTED;
    }

    @Override
    public String arrayKey() {
        return "reports";
    }

    @Override
    public Entry parse(JSONObject report) throws JSONException {
        // Type, id and name are required, so a report missing one of them fails the whole page.
        // report_type is a 1-based index into report_types, and an unknown value gives an empty
        // reason.
        return new Entry(report.getInt("type"), report.getLong("id"), report.getString("name"),
                getString(R.string.moderation_reports_details,
                        arrayItem(getActivity(), R.array.report_types, report.optInt("report_type")),
                        report.optString("message"), report.optString("reporter"),
                        relativeTime(report.optString("time"))));
    }
}
