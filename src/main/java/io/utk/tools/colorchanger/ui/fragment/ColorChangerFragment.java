/*
 * Lets the user colour a text with section-sign codes, preview it as coloured HTML and write it
 * back either as the username option or as a level name in a map's level.dat. init wires the
 * sixteen colour buttons, the mode buttons and a TextWatcher. A mode button sets currentChangeMode
 * and loads the current value into the EditText. A colour button inserts "§" plus its code at the
 * cursor. Every text change re-renders the preview through toHtml, stores the raw text in
 * rawColorizedString and saves it at once with saveColorizedString for the active mode.
 */
package io.utk.tools.colorchanger.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import hugo.weaving.DebugLog;

import io.utk.common.Toast;
import io.utk.content.MapUtil;
import io.utk.creator.skin.R;
import io.utk.tools.optionseditor.util.OptionUtils;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.ViewUtils;
import io.utk.util.nbt.Level;
import io.utk.util.nbt.LevelDatUtils;
import io.utk.widget.KenBurnsView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unchecked")
public class ColorChangerFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Filled in init in layout order. handleColorButtonClick uses it to check that a clicked
     * Button is one of the colours.
     */
    private Button[] colorButtons;
    /**
     * The last colour picked. It starts as black '0' and is only replaced by
     * handleColorButtonClick.
     */
    private Pair<Integer, Character> currentColor = new Pair<>(0x000000, '0');

    private TextView tvTitle;
    private EditText etText;
    private FrameLayout layoutSelection;
    private Button btnUsername, btnMapName;
    /**
     * The raw EditText text, with its "§x" codes left in. The watcher sets it just before
     * saveColorizedString reads it.
     */
    private String rawColorizedString;
    /**
     * 0 until a mode button is pressed. 19 selects the username option and 20 the map level name,
     * both in letsDoSomeColorMagic and saveColorizedString.
     */
    private int currentChangeMode;
    /**
     * Set together with currentMap by the map picker. saveColorizedString writes a level name only
     * when both are non-null.
     */
    private Level currentMapLevel;
    private File currentMap;

    /**
     * Builds a fresh list on each call: sixteen RGB colours keyed '0'–'9' and 'a'–'f', then twenty
     * more for 'g'–'z', 36 entries in all. Only lowercase keys appear, so a code such as "§A"
     * matches nothing in toHtml or handleColorButtonClick.
     */
    public static ArrayList<Pair<Integer, Character>> getColorCodes() {
        ArrayList<Pair<Integer, Character>> colorCodes = new ArrayList<>();
        colorCodes.add(new Pair<>(0x000000, '0'));
        colorCodes.add(new Pair<>(0x0000AA, '1'));
        colorCodes.add(new Pair<>(0x00aa00, '2'));
        colorCodes.add(new Pair<>(0x00aaaa, '3'));
        colorCodes.add(new Pair<>(0xaa0000, '4'));
        colorCodes.add(new Pair<>(0xaa00aa, '5'));
        colorCodes.add(new Pair<>(0xffaa00, '6'));
        colorCodes.add(new Pair<>(0xaaaaaa, '7'));
        colorCodes.add(new Pair<>(0x555555, '8'));
        colorCodes.add(new Pair<>(0x5555ff, '9'));
        colorCodes.add(new Pair<>(0x55ff55, 'a'));
        colorCodes.add(new Pair<>(0x55ffff, 'b'));
        colorCodes.add(new Pair<>(0xff5555, 'c'));
        colorCodes.add(new Pair<>(0xff55ff, 'd'));
        colorCodes.add(new Pair<>(0xffff55, 'e'));
        colorCodes.add(new Pair<>(0xffffff, 'f'));
        // The letters g to z all map to black
        colorCodes.add(new Pair<>(0x000000, 'g'));
        colorCodes.add(new Pair<>(0x000000, 'h'));
        colorCodes.add(new Pair<>(0x000000, 'i'));
        colorCodes.add(new Pair<>(0x000000, 'j'));
        colorCodes.add(new Pair<>(0x000000, 'k'));
        colorCodes.add(new Pair<>(0x000000, 'l'));
        colorCodes.add(new Pair<>(0x000000, 'm'));
        colorCodes.add(new Pair<>(0x000000, 'n'));
        colorCodes.add(new Pair<>(0x000000, 'o'));
        colorCodes.add(new Pair<>(0x000000, 'p'));
        colorCodes.add(new Pair<>(0x000000, 'q'));
        colorCodes.add(new Pair<>(0x000000, 'r'));
        colorCodes.add(new Pair<>(0x000000, 's'));
        colorCodes.add(new Pair<>(0x000000, 't'));
        colorCodes.add(new Pair<>(0x000000, 'u'));
        colorCodes.add(new Pair<>(0x000000, 'v'));
        colorCodes.add(new Pair<>(0x000000, 'w'));
        colorCodes.add(new Pair<>(0x000000, 'x'));
        colorCodes.add(new Pair<>(0x000000, 'y'));
        colorCodes.add(new Pair<>(0x000000, 'z'));
        return colorCodes;
    }

    @Override
    public int actionBarColor() {
        return 0xFFD50000;
    }

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.home_color_changer);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public boolean needsFailureLayout() {
        return false;
    }

    @Override
    public boolean needsInternet() {
        return false;
    }

    /**
     * Replaces every "§x" with a closing font tag followed by an opening one coloured by the
     * colour's int. The int is concatenated as a decimal number, so for "a§4b" the output is
     * "<font>a</font><font color=\"11141120\">b</font>". The outer wrap balances the first close
     * and the last open. The replacement text contains no "§", so the order of the codes never
     * changes the result.
     */
    @DebugLog
    public static CharSequence toHtml(final String rawInput) {
        String rawResult = rawInput;
        for (Pair<Integer, Character> colorCode : getColorCodes()) {
            rawResult = rawResult.replace("§" + colorCode.second,
                    "</font><font color=\"" + colorCode.first + "\">");
        }
        LogUtils.log(ColorChangerFragment.class, "Raw html: " + rawResult);
        return Html.fromHtml("<font>" + rawResult + "</font>");
    }

    /**
     * Inflates the layout, looks up each view, and routes every colour and mode button plus the
     * title to this fragment's onClick. The text watcher is attached last, after tvTitle exists,
     * because every change writes to tvTitle.
     */
    @Override
    public View init(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        final View parentView = inflater.inflate(R.layout.layout_color_changer, parent, false);
        colorButtons = new Button[16];
        colorButtons[0] = (Button) parentView.findViewById(io.utk.R.id.layout_color_changer_btn_color_1);
        colorButtons[1] = (Button) parentView.findViewById(io.utk.R.id.layout_color_changer_btn_color_2);
        colorButtons[2] = (Button) parentView.findViewById(io.utk.R.id.layout_color_changer_btn_color_3);
        colorButtons[3] = (Button) parentView.findViewById(io.utk.R.id.layout_color_changer_btn_color_4);
        colorButtons[4] = (Button) parentView.findViewById(io.utk.R.id.layout_color_changer_btn_color_5);
        colorButtons[5] = (Button) parentView.findViewById(io.utk.R.id.layout_color_changer_btn_color_6);
        colorButtons[6] = (Button) parentView.findViewById(io.utk.R.id.layout_color_changer_btn_color_7);
        colorButtons[7] = (Button) parentView.findViewById(io.utk.R.id.layout_color_changer_btn_color_8);
        colorButtons[8] = (Button) parentView.findViewById(io.utk.R.id.layout_color_changer_btn_color_9);
        colorButtons[9] = (Button) parentView.findViewById(io.utk.R.id.layout_color_changer_btn_color_10);
        colorButtons[10] = (Button) parentView.findViewById(io.utk.R.id.layout_color_changer_btn_color_11);
        colorButtons[11] = (Button) parentView.findViewById(io.utk.R.id.layout_color_changer_btn_color_12);
        colorButtons[12] = (Button) parentView.findViewById(io.utk.R.id.layout_color_changer_btn_color_13);
        colorButtons[13] = (Button) parentView.findViewById(io.utk.R.id.layout_color_changer_btn_color_14);
        colorButtons[14] = (Button) parentView.findViewById(io.utk.R.id.layout_color_changer_btn_color_15);
        colorButtons[15] = (Button) parentView.findViewById(io.utk.R.id.layout_color_changer_btn_color_16);
        tvTitle = (TextView) parentView.findViewById(io.utk.R.id.layout_color_changer_tv_title);
        etText = (EditText) parentView.findViewById(io.utk.R.id.layout_color_changer_et_text);
        layoutSelection = (FrameLayout) parentView.findViewById(
                io.utk.R.id.layout_color_changer_selection);
        btnUsername = (Button) parentView.findViewById(io.utk.R.id.layout_color_changer_btn_username);
        btnMapName = (Button) parentView.findViewById(io.utk.R.id.layout_color_changer_btn_map_name);
        for (Button colorButton : colorButtons) {
            ViewUtils.ripple(colorButton).setOnClickListener(this);
        }
        ViewUtils.ripple(btnUsername).setOnClickListener(this);
        ViewUtils.ripple(btnMapName).setOnClickListener(this);
        // The preview starts empty. It is refilled only by the watcher.
        tvTitle.setText("");
        tvTitle.setOnClickListener(this);
        etText.addTextChangedListener(new CustomTextWatcher(etText));
        KenBurnsView bg = (KenBurnsView) parentView.findViewById(io.utk.R.id.bg_kenburns);
        bg.setResourceIds(com.appnext.R.drawable.apnxt_ads_unmute,
                com.appnext.banners.R.drawable.apnxt_banner_full_star,
                com.appnext.banners.R.drawable.apnxt_banner_i_icon);
        return parentView;
    }

    /**
     * super.onClick runs first. The title and the two mode buttons are matched by id. Any other
     * Button falls to handleColorButtonClick, which checks that it is really a colour.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case io.utk.R.id.layout_color_changer_tv_title:
                Toast.makeText(getActivity(), "Pick one of the colors above",
                        Toast.LENGTH_LONG).show();
                break;
            case io.utk.R.id.layout_color_changer_btn_username:
                // The mode must be set before letsDoSomeColorMagic, which branches on it.
                currentChangeMode = 19;
                letsDoSomeColorMagic();
                break;
            case io.utk.R.id.layout_color_changer_btn_map_name:
                Toast.makeText(getActivity(), "Coming soon!", Toast.LENGTH_SHORT).show();
                break;
            default:
                if (view instanceof Button) {
                    handleColorButtonClick((Button) view);
                }
                break;
        }
    }

    /**
     * Hides the selection panel, then loads the current value for the chosen mode. Putting that
     * value into etText fires the watcher, so the loaded value is saved straight back before the
     * user edits anything.
     */
    private void letsDoSomeColorMagic() {
        layoutSelection.setVisibility(View.GONE);
        switch (currentChangeMode) {
            case 19:
                try {
                    // Any failure here, including a missing option, is caught below and shown as
                    // an error alert. etText is then left unchanged.
                    String username = OptionUtils.getOption("mp_username").getValue();
                    LogUtils.log(ColorChangerFragment.class,
                            "Looks like the username is " + username);
                    etText.setText(username);
                } catch (Exception e) {
                    Helper.showErrorAlert(getActivity(), "Failed to read Minecraft PE username, " +
                            "make sure to have started Minecraft PE at least once.", e, true);
                }
                break;
            case 20:
                showMapPicker();
                break;
            default:
                // this should never happen but for safety purposes...
                layoutSelection.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), "u wot m8?", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Reads each entry of the map directory as a folder holding level.dat. Only maps that can be
     * read and have a non-empty level name are shown. The dialog cannot be cancelled, so a map has
     * to be picked.
     */
    private void showMapPicker() {
        // let's read all the map names and add them to a list
        final File[] initialMaps = MapUtil.MAP_DIRECTORY.listFiles();
        List<File> mapFiles = Arrays.asList(initialMaps);
        List<String> mapNames = new ArrayList<>();
        // The position of a name in mapNames must match the same position in mapFiles, because the
        // click handler indexes mapFiles by the list row.
        for (File mapDirectory : mapFiles) {
            File mapLevelDataFile = new File(mapDirectory, "level.dat");
            try {
                Level mapLevel = LevelDatUtils.read(mapLevelDataFile);
                if (!TextUtils.isEmpty(mapLevel.getLevelName())) {
                    mapNames.add(mapLevel.getLevelName());
                    // A map that was read and named skips the removal step below.
                    continue;
                } else {
                    LogUtils.log(ColorChangerFragment.class, "Map name is empty?? " +
                            mapLevelDataFile.getAbsolutePath());
                }
            } catch (IOException e) {
                LogUtils.log(ColorChangerFragment.class, "Failed to read map name form " +
                        mapLevelDataFile.getAbsolutePath(), e);
            }
            // keep the names and the actual files in sync
            mapFiles.remove(mapDirectory);
        }
        new AlertDialog.Builder(getActivity())
                .setTitle("Pick a map")
                .setCancelable(false)
                .setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                                mapNames), new DialogInterface.OnClickListener() {
                    @DebugLog
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        // Reads level.dat again rather than reusing the earlier parse.
                        // currentMapLevel and currentMap are assigned only if that read succeeds.
                        File pickedMapFile = mapFiles.get(position);
                        LogUtils.log(ColorChangerFragment.class, "Picked map " +
                                pickedMapFile.getAbsolutePath() + " with position " + position);
                        try {
                            File levelDatFile = new File(pickedMapFile,
                                    "level.dat");
                            currentMapLevel = LevelDatUtils.read(levelDatFile);
                            currentMap = pickedMapFile;
                            // Setting the text fires the watcher, which saves the name straight
                            // back to the level.dat just picked.
                            etText.setText(currentMapLevel.getLevelName());
                        } catch (IOException e) {
                            Helper.showErrorAlert(getActivity(), "Failed to read level.dat (" +
                                    new File(pickedMapFile, "level.dat").getAbsolutePath() + ")",
                                    e, true);
                        }
                    }
                })
                .show();
    }

    /**
     * Runs on every text change. Until a mode is chosen currentChangeMode is 0, so each change
     * lands in the default branch and shows its alert.
     */
    private void saveColorizedString() {
        LogUtils.log(ColorChangerFragment.class, "Attempting to save colorized string (" +
                rawColorizedString + ") for change mode " + currentChangeMode);
        switch (currentChangeMode) {
            case 19:
                try {
                    // Writes the raw text, codes included, not the HTML preview.
                    OptionUtils.setOption("mp_username", rawColorizedString);
                    LogUtils.log(ColorChangerFragment.class, "Username (" + rawColorizedString +
                            ") saved!");
                } catch (IOException e) {
                    Helper.showErrorAlert(getActivity(), "Failed to save username, make sure Minecraft PE was" +
                            " started at least once, so the options.txt file gets created.", e, true);
                }
                break;
            // Only the level name is changed on the already-read Level, and the whole object is
            // then written back to the same level.dat.
            case 20:
                if (currentMapLevel != null && currentMap != null) {
                    try {
                        currentMapLevel.setLevelName(rawColorizedString);
                        LevelDatUtils.write(currentMapLevel, new File(currentMap,
                                "level.dat"));
                    } catch (IOException e) {
                        Helper.showErrorAlert(getActivity(), "Failed to save map name to " + new File(currentMap,
                                "level.dat").getAbsolutePath(), e, true);
                    }
                } else {
                    Helper.showErrorAlert(getActivity(), "No map selected", null, true);
                }
                break;
            default:
                // this should never happen but for safety purposes...
                Helper.showErrorAlert(getActivity(), "No change mode selected",
                        null, true);
                break;
        }
    }

    /**
     * First makes sure the Button is one of colorButtons. It then takes the first character of its
     * String tag as the code and looks it up in getColorCodes. A tag with no matching code is
     * logged and ignored. Each colour button must carry a non-empty String tag.
     */
    private void handleColorButtonClick(Button clickedButton) {
        boolean isColorButton = false;
        for (Button button : colorButtons) {
            if (clickedButton.getId() == button.getId()) {
                isColorButton = true;
                break;
            }
        }
        if (!isColorButton) {
            LogUtils.log(ColorChangerFragment.class, "Clicked button is not a color " +
                    "button (" + clickedButton.toString() + ")");
            return;
        }
        String buttonTag = (String) clickedButton.getTag();
        char tagChar = buttonTag.charAt(0);
        Pair<Integer, Character> newColor = null;
        for (Pair<Integer, Character> colorCode : getColorCodes()) {
            if (colorCode.second == tagChar) {
                newColor = colorCode;
                break;
            }
        }
        if (newColor == null) {
            LogUtils.log(ColorChangerFragment.class, "No color code found for tag (" +
                    tagChar + ")");
            return;
        }
        currentColor = newColor;
        // The cursor comes from the untrimmed text, but the insert is done on the trimmed text. A
        // cursor past the trimmed length is rejected by the check below and nothing is inserted.
        int cursorPosition = etText.getSelectionStart();
        String currentText = etText.getText().toString().trim();
        if (cursorPosition <= currentText.length()) {
            // For the text "Steve", cursor 2 and tag "c", the result is "St§ceve" and the cursor
            // moves to 4, just after the two inserted characters.
            String newText = new StringBuilder(currentText).insert(cursorPosition,
                    "§" + currentColor.second).toString();
            // This setText fires the watcher, which saves the new coloured text right away.
            etText.setText(newText);
            etText.setSelection(cursorPosition + 2);
            LogUtils.log(ColorChangerFragment.class, "New color selected: " + currentColor.first + " " +
                    "and " + currentColor.second);
            Toast.makeText(getActivity(), "New color selected",
                    Toast.LENGTH_SHORT).show();
        } else {
            LogUtils.log(ColorChangerFragment.class, "Failed to change color, position: " +
                    cursorPosition + "; text length: " + currentText.length());
        }
    }

    /**
     * Only onTextChanged does anything. It keeps the preview, the raw string and the saved value
     * in step with each edit.
     */
    private class CustomTextWatcher implements TextWatcher {

        private EditText editText;

        public CustomTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Do Nothing
        }

        /**
         * rawColorizedString must be assigned before saveColorizedString, which reads that field
         * rather than taking a parameter.
         */
        @DebugLog
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            tvTitle.setText(toHtml(s.toString()));
            rawColorizedString = s.toString();
            saveColorizedString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Do Nothing
        }
    }

}
