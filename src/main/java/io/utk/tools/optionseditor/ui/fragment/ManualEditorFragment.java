/*
 * Shows the loaded options as a list and lets the user edit one at a time in a dialog. load reads
 * the shared list held by the OptionsEditorTabs passed to newInstance. It builds the adapter on
 * the first call and afterwards only pushes new data into it. Tapping a row builds an editor view
 * that depends on the option's type. Saving writes through OptionUtils and then asks the parent to
 * reload, which reads the options again and calls back into load here. onCreateView must have run
 * before load can fill the list, and onResume calls load each time the page returns.
 */
package io.utk.tools.optionseditor.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import io.utk.Constants;
import io.utk.creator.skin.R;
import io.utk.tools.optionseditor.model.Option;
import io.utk.tools.optionseditor.ui.adapter.OptionsAdapter;
import io.utk.tools.optionseditor.util.OptionUtils;
import io.utk.util.Helper;
import io.utk.util.NumberUtils;

import java.io.IOException;

public class ManualEditorFragment extends Fragment {
    /**
     * Parent that owns the shared option list; it is set only through newInstance, so a fragment
     * built any other way returns early from load.
     */
    private OptionsEditorTabs optionsEditor;
    private ListView listView;

    public static ManualEditorFragment newInstance(OptionsEditorTabs optionsEditor) {
        ManualEditorFragment fragment = new ManualEditorFragment();
        fragment.optionsEditor = optionsEditor;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_basic_list, container, false);

        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setBackgroundColor(getResources().getColor(R.color.layout_background));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        load();
    }

    public void load() {
        // Returns without touching the list while the fragment is not attached, or when the parent
        // has no list or an empty one, as after a failed first read.
        if (isRemoving() || isDetached() || !isAdded() || optionsEditor == null || optionsEditor.options == null || optionsEditor.options.isEmpty())
            return;

        // listView is null until onCreateView has run, so an early call from the parent does
        // nothing.
        if (listView != null) {
            // An adapter already set means this is a refresh, so the OptionsAdapter is found and
            // handed the new list instead of rebuilding the adapter and its click listener.
            if (listView.getAdapter() != null && listView.getAdapter() instanceof BaseAdapter) {
                OptionsAdapter options = null;

                // With animations on, the list holds the animation wrapper, so the OptionsAdapter
                // is taken from inside it; any other adapter type leaves options null and the
                // refresh is skipped.
                if (listView.getAdapter() instanceof SwingBottomInAnimationAdapter)
                    options = (OptionsAdapter) ((SwingBottomInAnimationAdapter) listView.getAdapter()).getDecoratedBaseAdapter();
                else if (listView.getAdapter() instanceof OptionsAdapter)
                    options = (OptionsAdapter) listView.getAdapter();

                if (options == null)
                    return;

                options.update(optionsEditor.options);
            } else {
                final OptionsAdapter adapter = new OptionsAdapter(getActivity(), optionsEditor.options);

                SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(adapter);
                // The wrapper is tied to the list even when ENABLE_ANIMATIONS picks the bare
                // adapter below.
                swingBottomInAnimationAdapter.setAbsListView(listView);

                listView.setAdapter(Constants.ENABLE_ANIMATIONS ? swingBottomInAnimationAdapter : adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> adapterView, View view, int i, long l) {
                        // Reads through the adapter captured on the first load, which later
                        // refreshes keep using via update.
                        final Option option = adapter.getItem(i);
                        View dialogLayout = null;

                        // Type 1 edits as free text, 2 as an on/off switch, 3 as an integer field
                        // and 4 as a number field that accepts a decimal point; any other type
                        // opens no dialog.
                        switch (option.getType()) {
                            case 1:
                                dialogLayout = getTextInputLayout(option.getKey(), option.getValue(),
                                        InputType.TYPE_CLASS_TEXT);

                                break;
                            case 2:
                                dialogLayout = new SwitchCompat(getActivity());
                                SwitchCompat switchCompat = (SwitchCompat) dialogLayout;
                                switchCompat.setText(option.getKey());
                                // Any value of 1 or more shows as on, so "0" is off and "2" is on;
                                // on save the switch writes back only "1" or "0".
                                switchCompat.setChecked(NumberUtils.parseInt(option.getValue()) >= 1);

                                break;
                            case 3:
                                dialogLayout = getTextInputLayout(option.getKey(), option.getValue(),
                                        InputType.TYPE_CLASS_NUMBER);

                                break;
                            case 4:
                                dialogLayout = getTextInputLayout(option.getKey(), option.getValue(),
                                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                                break;
                            default:
                                return;
                        }

                        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_padding);
                        dialogLayout.setPadding(padding, 0, padding, 0);

                        // The editor view is copied to a final local so the save listener can read
                        // the entered value back from it.
                        final View view1 = dialogLayout;
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.generic_edit)
                                .setView(dialogLayout)
                                .setPositiveButton(R.string.generic_save, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        try {
                                            // The kind of view built above decides how the new
                                            // value is read: trimmed text for the input types, "1"
                                            // or "0" for the switch.
                                            if (view1 instanceof TextInputLayout) {
                                                String value = ((TextInputLayout) view1).getEditText().getText().toString().trim();

                                                OptionUtils.setOption(option, value);
                                            } else if (view1 instanceof SwitchCompat) {
                                                boolean value = ((SwitchCompat) view1).isChecked();
                                                String optionValue = Integer.toString(value ? 1 : 0);

                                                OptionUtils.setOption(option, optionValue);
                                            }
                                        } catch (IOException e) {
                                            // A failed write only raises an alert; the reload
                                            // below runs either way.
                                            Helper.showErrorAlert(getActivity(), "Failed to save options", e, true);
                                        }
                                        // Rereads the options in the parent, which refreshes both
                                        // tabs, including this list.
                                        optionsEditor.load();
                                    }
                                })
                                .setNegativeButton(R.string.generic_cancel, null)
                                .show();
                    }
                });
            }
        }
    }

    /**
     * Builds a labelled input holding the option's current value, with the key as its hint and the
     * given input type choosing the keyboard.
     */
    private TextInputLayout getTextInputLayout(String hint, final String text, int inputType) {
        final TextInputLayout layout = new TextInputLayout(getActivity());
        layout.addView(new TextInputEditText(getActivity()));
        layout.setHint(hint);
        layout.getEditText().setText(text);
        layout.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        layout.getEditText().setInputType(inputType);
        // Deferred until the field sits in the shown dialog; then the cursor goes after the last
        // character, e.g. to position 3 for "abc", and the field takes focus and raises the
        // keyboard.
        layout.getEditText().post(new Runnable() {
            @Override
            public void run() {
                layout.getEditText().setSelection(text.length());
                layout.getEditText().setFocusableInTouchMode(true);
                layout.getEditText().requestFocus();
                Helper.showKeyboard(layout);
            }
        });

        return layout;
    }
}
