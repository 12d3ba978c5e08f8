/*
 * Shows the texture pack projects stored in the projects directory as a grid, newest first, and
 * lets the user open, rename or delete one, or start a new project from an existing pack or from a
 * downloaded template. init connects the two buttons to this fragment's onClick. onResume calls
 * load, which builds the grid the first time and refreshes it on later calls. The open button
 * leads to showTexturePackPicker. The new button leads to showTemplateTexturePackPicker, which
 * picks a template number from the version code of the package it checks and passes the resulting
 * URL to showNamePicker. Every path that opens a project ends in switchFragments with a
 * TexturePackCreatorFragment.
 */
package io.utk.tools.creator.texturepack.ui.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.common.Toast;
import io.utk.content.ContentUtil;
import io.utk.content.PickContent;
import io.utk.creator.skin.R;
import io.utk.tools.creator.texturepack.model.CreateTexturePack;
import io.utk.tools.creator.texturepack.ui.adapter.TexturePackCreatorAdapter;
import io.utk.ui.features.contentlist.ContentListFragment;
import io.utk.ui.features.localcontent.model.LocalTexturePack;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.API;
import io.utk.util.AppUtils;
import io.utk.util.FileUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.me.lewisdeane.ldialogs.CustomDialog;

public class TexturePackCreatorListFragment extends BaseFragment implements View.OnClickListener {
	
	private Button btnOpen;
	private Button btnNew;
	/**
	 * init binds these views; load shows either gridView or tvNothingFound and hides the other.
	 */
	private GridView gridView;
	private TextView tvNothingFound;
	
	public TexturePackCreatorListFragment() {
	}
	
	@Override
	public boolean overrideBackPress() {
		return true;
	}
	
	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	@Override
	public boolean needsInternet() {
		return false;
	}
	
	@Override
	public boolean needsFailureLayout() {
		return false;
	}
	
	@Override
	public CharSequence actionBarTitle() {
		return getSafeString(R.string.texturescreator_list_title);
	}
	
	@Override
	public int actionBarColor() {
		return 0xFF3D5AFE;
	}
	
	@Override
	public CharSequence actionBarSubTitle() {
		return null;
	}
	
	@Override
	public void addMenuItems(Menu menu) {
		super.addMenuItems(menu);
		
		// itemSearch comes from the base class. When it or the menu is null there is nothing to
		// hide. Otherwise the search action is disabled and hidden, so the projects list shows no
		// search.
		if (menu == null || itemSearch == null) {
			return;
		}
		itemSearch.setEnabled(false);
		itemSearch.setVisible(false);
	}
	
	@Override
	public View init(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		View view = inflater.inflate(R.layout.layout_create_texturepack_list, container, false);
		btnOpen = (Button) view.findViewById(io.utk.R.id.layout_create_texturepack_list_open);
		btnNew = (Button) view.findViewById(io.utk.R.id.layout_create_texturepack_list_new);
		tvNothingFound = (TextView) view.findViewById(io.utk.R.id.layout_create_texturepack_tv_nothing_found);
		gridView = (GridView) view.findViewById(io.utk.R.id.gridView);
		
		TextView tvInfo = (TextView) view.findViewById(io.utk.R.id.layout_create_texturepack_tv_info);
		// The info text is set through ViewUtils.setTextViewHTML rather than a plain setText.
		ViewUtils.setTextViewHTML(tvInfo, getString(R.string.texturescreator_list_info_template_source));
		
		// ripple returns the button it is given, so the click listener is set on that same button.
		ViewUtils.ripple(btnOpen).setOnClickListener(this);
		ViewUtils.ripple(btnNew).setOnClickListener(this);
		return view;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets ContentListFragment.fixLayout adjust the grid for the new configuration, as load
		// also does before filling it.
		ContentListFragment.fixLayout(this, gridView);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume makes projects created, renamed or deleted in other screens
		// appear when the user comes back.
		load();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		
		// Ids are compared with the bound buttons; a click on any other view does nothing here
		// beyond the base class handling.
		if (id == btnOpen.getId()) {
			showTexturePackPicker();
		} else if (id == btnNew.getId()) {
			showTemplateTexturePackPicker();
		}
	}
	
	@Override
	public void load() {
		// Skips all view work once the fragment is no longer living.
		if (!isLiving()) {
			return;
		}
		
		// The empty state covers four cases: the directory is missing, the path is not a
		// directory, it cannot be listed (listFiles returns null), or it holds no entries. For
		// example, an existing but empty projects folder hides the grid and shows the
		// nothing-found text.
		if (!ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS.exists() || !ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS.isDirectory() || ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS.listFiles() == null || ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS.listFiles().length <= 0) {
			LogUtils.log(TexturePackCreatorListFragment.class, "No projects found.");
			tvNothingFound.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			return;
		}
		
		// The directory is listed again here and again at the sort, so the logged count and the
		// displayed files come from separate listings.
		int size = ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS.listFiles().length;
		LogUtils.log(TexturePackCreatorListFragment.class, "Found " + size + " projects.");
		
		tvNothingFound.setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);
		
		// Newest first: the most recently modified project folder becomes position 0.
		File[] files = FileUtils.sortFileArrayByLastModifiedDescending(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS.listFiles());
		ContentListFragment.fixLayout(this, gridView);
		
		// Reuse path: the installed adapter may be the animation wrapper or the plain adapter,
		// depending on Constants.ENABLE_ANIMATIONS, so it is unwrapped in either case. Any other
		// adapter type returns without an update.
		if (gridView.getAdapter() != null && gridView.getAdapter() instanceof BaseAdapter) {
			TexturePackCreatorAdapter adapter = null;
			if (gridView.getAdapter() instanceof SwingBottomInAnimationAdapter) {
				adapter = (TexturePackCreatorAdapter) ((SwingBottomInAnimationAdapter) gridView.getAdapter()).getDecoratedBaseAdapter();
			} else if (gridView.getAdapter() instanceof TexturePackCreatorAdapter) {
				adapter = (TexturePackCreatorAdapter) gridView.getAdapter();
			} else {
				return;
			}
			
			// update replaces the adapter's list. The click listeners set on the first load stay
			// attached and still refer to this same adapter.
			adapter.update(Arrays.asList(files));
		} else {
			// First load: the animation wrapper is always built, but it is installed only when
			// Constants.ENABLE_ANIMATIONS is set.
			final TexturePackCreatorAdapter adapter = new TexturePackCreatorAdapter(getActivity(), Arrays.asList(files));
			SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
			animationAdapter.setAbsListView(gridView);
			
			gridView.setAdapter(Constants.ENABLE_ANIMATIONS ? animationAdapter : adapter);
			gridView.setSelector(android.R.color.transparent);
			gridView.setVisibility(View.VISIBLE);
			
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Opens the tapped project folder. The name argument is null here, while a
					// freshly downloaded template passes its chosen name.
					utkActivity.switchFragments(TexturePackCreatorFragment.newInstance(null, adapter.getItem(position)));
				}
			});
			
			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
					// The order of the options matters: the switch below treats index 0 as rename
					// and index 1 as delete.
					String[] items = new String[]{getSafeString(R.string.generic_rename), getSafeString(R.string.generic_delete)};
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					// Set cancelable
					builder.setCancelable(true);
					// Set adapter
					builder.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case 0:
									File file = adapter.getItem(position);
									// The project is rebuilt from its folder, using the folder
									// name as the project name.
									CreateTexturePack temp = new CreateTexturePack(file.getName(), file);
									try {
										// Renaming needs a loaded project; a project folder loads in place.
										temp.load();
										temp.showNameChangeDialog(getActivity());
									} catch (Exception e) {
										Helper.showErrorAlert(getActivity(), getString(R.string.texturescreator_rename_error), e, true);
									}
									break;
								
								case 1:
									// Removal goes through the adapter; the load call below then
									// re-reads the directory.
									adapter.remove(position);
									break;
							}
							// Runs after either choice so the grid matches the disk. For rename it
							// runs as soon as showNameChangeDialog returns.
							load();
						}
					});
					// Show
					AlertDialog alert = builder.show();
					// Lets a tap outside the list close the dialog without a choice.
					alert.setCanceledOnTouchOutside(true);
					// Returning true consumes the long press, so Android does not also deliver a
					// normal item click for it.
					return true;
				}
			});
		}
	}
	
	private void showTexturePackPicker() {
		// Index 0 is the pick-from-storage entry and index i is local pack i-1, so the dialog
		// position indexes this list directly. For example, packs A and B give the list [storage,
		// A, B], and position 2 resolves to "B".
		final List<String> availableTexturePacks = new ArrayList<>();
		LocalTexturePack[] local = ContentUtil.getTexturePacks();
		availableTexturePacks.add(getString(R.string.texturescreator_pick_sdcard));
		for (LocalTexturePack localTexturePack : local) {
			availableTexturePacks.add(localTexturePack.getName());
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.texturescreator_pick_title);
		builder.setCancelable(true);
		builder.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, availableTexturePacks), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				if (position == 0) {
					// The file browser opens at the external storage root. Only an existing
					// regular file is accepted and opened as the project source.
					new PickContent().setListener(new PickContent.PickerListener() {
						@Override
						public void filePicked(File file) {
							if (file.exists() && file.isFile()) {
								utkActivity.switchFragments(TexturePackCreatorFragment.newInstance(null, file));
							} else {
								Helper.showErrorAlert(getActivity(), getString(R.string.texturescreator_pick_error_invalid));
							}
						}
					}).showDialog(getActivity(), Environment.getExternalStorageDirectory());
				} else {
					// A local pack counts as usable only if its folder under TEXTUREPACK_DIRECTORY
					// is a non-empty directory that contains a pack.zip file; that zip is what the
					// creator opens.
					File file = new File(ContentUtil.TEXTUREPACK_DIRECTORY, availableTexturePacks.get(position));
					if (file.exists() && file.isDirectory() && file.listFiles().length > 0) {
						file = new File(file, "pack.zip");
						if (file.exists() && file.isFile()) {
							utkActivity.switchFragments(TexturePackCreatorFragment.newInstance(null, file));
							return;
						}
					}
					// Reached when the folder or its pack.zip check fails, because the success
					// path returns first.
					Helper.showErrorAlert(getActivity(), getString(R.string.texturescreator_pick_error_invalid));
				}
			}
		});
		builder.show();
	}
	
	private void showTemplateTexturePackPicker() {
		if (!isLiving()) {
			return;
		}

		// Only an installed package with a version code below 871000500 is rejected. When the
		// package is not installed, this check and the next both fail and the else branch uses
		// template 8.
		if (AppUtils.isInstalled(getActivity(), "com.mojang.minecraftpe") && AppUtils.getVersionCode(getActivity(), "com.mojang.minecraftpe") < 871000500) {
			LogUtils.log(TexturePackCreatorListFragment.class, "Installed Minecraft PE is too old. Version code: " + AppUtils.getVersionCode(getActivity(), "com.mojang.minecraftpe"));
			Helper.showErrorAlert(getActivity(), getSafeString(R.string.texturescreator_list_error_minecraft_outdated));
			return;
		}

		// Tiers, checked from the highest: 871020800 and up use template 6, 871020500 and up use
		// 5, and the rest use 2. For example, 871020600 fails the first test and passes the
		// second, so it gets 5. The final else-if always holds here, because lower codes returned
		// above.
		if (AppUtils.isInstalled(getActivity(), "com.mojang.minecraftpe") && AppUtils.getVersionCode(getActivity(), "com.mojang.minecraftpe") < 871050004) {
			if (AppUtils.getVersionCode(getActivity(), "com.mojang.minecraftpe") >= 871020800) {
				// String.format places the template number into API.URL_GET_TEMPLATE_TEXTUREPACK,
				// using Constants.STRING_FORMAT_LOCALE.
				showNamePicker(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_GET_TEMPLATE_TEXTUREPACK, 6));
			} else if (AppUtils.getVersionCode(getActivity(), "com.mojang.minecraftpe") >= 871020500) {
				showNamePicker(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_GET_TEMPLATE_TEXTUREPACK, 5));
			} else if (AppUtils.getVersionCode(getActivity(), "com.mojang.minecraftpe") >= 871000500) {
				showNamePicker(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_GET_TEMPLATE_TEXTUREPACK, 2));
			}
		} else {
			showNamePicker(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_GET_TEMPLATE_TEXTUREPACK, 8));
		}
	}
	
	private void showNamePicker(final String templateUrl) {
		final TextInputLayout ilName = new TextInputLayout(getActivity());
		// The edit text is added in code, so getEditText below returns this TextInputEditText.
		ilName.addView(new TextInputEditText(getActivity()));
		ilName.setHint(getString(R.string.texturescreator_list_name_picker_input_hint));
		ilName.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
		ilName.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
		
		new CustomDialog.Builder(getActivity()).setTitle(getSafeString(R.string.texturescreator_list_name_picker_title))
				.setPositiveColor(0xFF3B8686)
				.setPositiveText(R.string.generic_ok)
				.setNegativeText(getSafeString(R.string.generic_cancel))
				.setCustomView(ilName)
				.setClickListener(new CustomDialog.ClickListener() {
					@Override
					public void onConfirmClick(DialogInterface dialog) {
						// The dialog can be confirmed after the fragment has gone, so this returns
						// before touching the activity.
						if (!isLiving()) {
							return;
						}
						
						final File finalOutput;
						String tempInput = ilName.getEditText().getText().toString().trim();
						// Input that is blank after trimming shows a toast and stops, before any
						// directory is created.
						if (TextUtils.isEmpty(tempInput)) {
							final Toast theToast = Toast.makeText(getActivity(), R.string.texturescreator_list_name_picker_error_empty, Toast.LENGTH_LONG);
							theToast.show();
							return;
						}
						
						// The folder name is the cleaned, trimmed input. The duplicate check uses
						// this cleaned name, so two inputs that clean to the same name collide.
						final String name = Helper.clean(ilName.getEditText().getText().toString().trim());
						finalOutput = new File(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS, name);
						if (finalOutput.exists()) {
							final Toast theToast = Toast.makeText(getActivity(), R.string.texturescreator_list_name_picker_error_duplicate, Toast.LENGTH_LONG);
							theToast.show();
							return;
						}
						
						// Create the project dir
						finalOutput.mkdirs();
						
						// Show a progress dialog
						final ProgressDialog progressDialog = new ProgressDialog(getActivity());
						// The dialog cannot be cancelled, so it stays up until the download
						// callback closes it.
						progressDialog.setCancelable(false);
						progressDialog.setMessage(getString(R.string.texturescreator_list_load_template_loading));
						progressDialog.setIndeterminate(false);
						progressDialog.setProgress(0);
						progressDialog.show();
						
						// Ion downloads templateUrl into template.zip inside the new project
						// folder, updates progressDialog, and then calls back with either the
						// written file or an exception.
						Ion.with(getActivity())
								.load(templateUrl)
								.progressDialog(progressDialog)
								.write(new File(finalOutput, "template.zip"))
								.setCallback(new FutureCallback<File>() {
									@Override
									@DebugLog
									public void onCompleted(Exception e, File result) {
										if (!isLiving()) {
											return;
										}
										
										// Closes the progress dialog before showing an error alert
										// or switching fragments.
										if (progressDialog != null && progressDialog.isShowing()) {
											progressDialog.cancel();
										}
										
										// Both failure forms are handled: the exception is
										// included in the alert when there is one.
										if (e != null || result == null) {
											if (e != null) {
												Helper.showErrorAlert(getActivity(), getString(R.string.texturescreator_list_load_template_error), e, true);
											} else {
												Helper.showErrorAlert(getActivity(), getString(R.string.texturescreator_list_load_template_error));
											}
											// Deleting the project folder frees the name.
											// Otherwise a retry with the same name would be
											// rejected by the duplicate check.
											FileUtils.deleteRecursive(finalOutput);
										} else {
											String filePath = result.getAbsolutePath();
											long fileSize = result.length();
											LogUtils.log(TexturePackCreatorListFragment.class, "Downloaded file: " + filePath + "; size: " + fileSize);
											// The chosen name is passed along with the downloaded
											// zip, unlike opening an existing project, which
											// passes null.
											utkActivity.switchFragments(TexturePackCreatorFragment.newInstance(name, result));
										}
									}
								});
					}
					
					@Override
					public void onCancelClick(DialogInterface dialog) {
					}
				}).show();
	}
}
