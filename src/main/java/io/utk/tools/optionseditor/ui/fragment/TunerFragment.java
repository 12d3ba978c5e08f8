/*
 * Offers quick controls over two settings in the shared option list, plus a reset of the options
 * file and a jump to the color changer. load sets the two switches from the parent's current list.
 * Flipping a switch writes the new value through OptionUtils and then asks the parent to reload,
 * which calls load here again. newInstance must supply both the activity and the parent, because
 * the handlers rely on them.
 */
package io.utk.tools.optionseditor.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import io.utk.common.Toast;
import io.utk.creator.skin.R;
import io.utk.tools.colorchanger.ui.fragment.ColorChangerFragment;
import io.utk.tools.optionseditor.model.Option;
import io.utk.tools.optionseditor.util.OptionUtils;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.AppUtils;
import io.utk.util.Helper;
import io.utk.util.ViewUtils;

import java.io.IOException;

public class TunerFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Button btnReset, btnColorChanger;
    private SwitchCompat switchNightVision, switchSkinnyArms;
    private OptionsEditorTabs optionsEditor;
    private UTKActivity utkActivity;

    public static TunerFragment newInstance(UTKActivity utkActivity, OptionsEditorTabs optionsEditor) {
        TunerFragment fragment = new TunerFragment();
        fragment.utkActivity = utkActivity;
        fragment.optionsEditor = optionsEditor;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_mcpe_options_editor, container, false);

        btnReset = (Button) view.findViewById(io.utk.R.id.layout_mcpe_settings_editor_reset);
        btnColorChanger = (Button) view.findViewById(io.utk.R.id.layout_mcpe_settings_editor_color_changer);
        switchNightVision = (SwitchCompat) view.findViewById(io.utk.R.id.layout_mcpe_settings_editor_night_vision);
        switchSkinnyArms = (SwitchCompat) view.findViewById(io.utk.R.id.layout_mcpe_settings_editor_skinny_arms);

        ViewUtils.ripple(btnReset).setOnClickListener(this);
        ViewUtils.ripple(btnColorChanger).setOnClickListener(this);
        // The switches also get the click listener, so a tap fires both the checked-change write
        // and the reload in onClick.
        ViewUtils.ripple(switchNightVision).setOnClickListener(this);
        ViewUtils.ripple(switchSkinnyArms).setOnClickListener(this);

        switchNightVision.setOnCheckedChangeListener(this);
        switchSkinnyArms.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        load();
    }

    public void load() {
        // Nothing is set until the parent holds a non-empty list.
        if (isRemoving() || isDetached() || !isAdded() || optionsEditor == null || optionsEditor.options == null || optionsEditor.options.isEmpty())
            return;

        Option nightVisionOption = OptionUtils.getOption(optionsEditor.options, "gfx_gamma");

        if (nightVisionOption != null && !TextUtils.isEmpty(nightVisionOption.getValue())) {
            try {
                // Parsed as a double, so "500.0" also counts; 500 or more shows as on, while for
                // example "1.0" is off.
                double gammaVal = Double.parseDouble(nightVisionOption.getValue());
                switchNightVision.setChecked(gammaVal >= 500);
            } catch (NumberFormatException e) {
                // A value that is not a number leaves the switch as it was and only raises an
                // alert.
                Helper.showErrorAlert(getActivity(), "Invalid gamma value (" + nightVisionOption.getValue() + ")", e, true);
            }
        }

        Option skinnyArms = OptionUtils.getOption(optionsEditor.options, "game_lastcustomskinnew");

        if (skinnyArms != null) {
            String value = skinnyArms.getValue();

            // A missing or empty value becomes "", so the comparison below cannot fail and the
            // switch reads off.
            if (TextUtils.isEmpty(value))
                value = "";

            // Only the exact value that the on state writes turns the switch on; any other value,
            // including the off value, reads as off.
            switchSkinnyArms.setChecked(value.equals("Standard_CustomSlim"));
        }
    }

    @Override
    public void onClick(View v) {
        // Nothing happens while the parent has no options, so neither button acts before a
        // successful read.
        if (!isAdded() || optionsEditor == null || optionsEditor.options == null || optionsEditor.options.isEmpty())
            return;

        int id = v.getId();

        if (id == io.utk.R.id.layout_mcpe_settings_editor_color_changer) {
            utkActivity.switchFragments(new ColorChangerFragment());
        } else if (id == io.utk.R.id.layout_mcpe_settings_editor_reset) {
            // Deleting is tried only when the file exists; a missing file counts as reset and
            // still shows the toast.
            if (Option.MCPE_OPTIONS.exists() && !Option.MCPE_OPTIONS.delete()) {
                Helper.showErrorAlert(getActivity(), "Failed to delete options file (" + Option.MCPE_OPTIONS.getAbsolutePath() + ")", null, true);

                // On a failed delete no reload follows, so both tabs keep the values already read.
                return;
            } else
                Toast.makeText(getActivity(), "Options deleted", Toast.LENGTH_SHORT).show();

            // If the target app is installed it is opened, with a hint that defaults come back
            // through its own settings.
            if (AppUtils.isMinecraftPEInstalled(getActivity())) {
                Toast.makeText(getActivity(), "Go to the Minecraft settings to get the default options back", Toast.LENGTH_LONG).show();

                AppUtils.open(getActivity(), "com.mojang.minecraftpe");
            }
        }

        // Runs after every click that passes the guard, including the color changer jump.
        optionsEditor.load();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // load calls setChecked, which invokes this listener when the state changes, so a read can
        // also lead to a write and another reload.
        if (!isAdded() || optionsEditor == null || optionsEditor.options == null || optionsEditor.options.isEmpty())
            return;

        if (buttonView.getId() == switchNightVision.getId()) {
            // On writes 500 and off writes 1; load treats 500 as the threshold for on.
            int value = isChecked ? 500 : 1;

            try {
                OptionUtils.setOption("gfx_gamma", Integer.toString(value));
            } catch (IOException e) {
                Helper.showErrorAlert(getActivity(), "Failed to save option.", e, true);
            }
        } else if (buttonView.getId() == switchSkinnyArms.getId()) {
            String skinnyArmsOn = "Standard_CustomSlim";
            String skinnyArmsOff = "Standard_Custom";

            try {
                // The two values differ only by the slim suffix, and load treats only the slim one
                // as on.
                OptionUtils.setOption("game_lastcustomskinnew", isChecked ? skinnyArmsOn : skinnyArmsOff);
            } catch (IOException e) {
                Helper.showErrorAlert(getActivity(), "Failed to save option.", e, true);
            }
        }

        // Rereads the options in the parent even if the write failed, so both tabs show the list
        // as read back.
        optionsEditor.load();
    }
}
