/*
 * Shows a dialog that lists one directory's entries so the user can walk the file system and pick
 * a file. showDialog builds a ListView whose adapter is backed by fileList. Tapping a directory
 * and pressing back both refill that same adapter from currentDir, which the two listeners share.
 * Tapping a file cancels the dialog and hands the file to the listener, so setListener must be
 * called before a file is tapped. Both public methods return this for chaining.
 */
package io.utk.content;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import hugo.weaving.DebugLog;

import io.utk.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class PickContent {

	private AlertDialog dialog;
	private File currentDir;

	private PickerListener listener;

	public PickContent showDialog(final Context context, final File file) {
		currentDir = file;

		// list() yields null for a non-directory or on an I/O error, and the empty array then
		// leaves the list empty instead of failing. Arrays.sort uses natural String order, which
		// is case-sensitive: "Zeta" sorts before "alpha".
		String[] names = (currentDir.list() == null ? new String[0] : currentDir.list());
		Arrays.sort(names);

		final ArrayList<String> fileList = new ArrayList<>();
		fileList.addAll(Arrays.asList(names));

		final ArrayAdapter<String> fileAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, fileList);

		final ListView listView = new ListView(context);
		listView.setAdapter(fileAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// fileList is the adapter's backing list, so after clear and add it holds the
				// names of the shown directory and position maps to the tapped row.
				File file = new File(currentDir, fileList.get(position));
				String path = file.getAbsolutePath();
				LogUtils.log(PickContent.class, "Picked " + path);

				if (file.isFile()) {
					// dialog is assigned when the dialog is built, before any row can be tapped.
					dialog.cancel();
					listener.filePicked(file);
				} else if (file.isDirectory()) {
					currentDir = file;
					String[] names = currentDir.list() == null ? new String[0] : currentDir.list();
					Arrays.sort(names);

					fileAdapter.clear();
					for (String name : names)
						fileAdapter.add(name);

					fileAdapter.notifyDataSetChanged();
				}
			}
		});

		dialog = new AlertDialog.Builder(context).setTitle("Pick a File").setCancelable(true).setView(listView)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// back key navigates to the parent directory
						if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
							// At the file-system root there is no parent. Returning false leaves
							// the back key to the dialog, which is cancelable and so closes.
							if (currentDir.getParentFile() == null)
								return false;

							// Only the key-up event reaches here, so one press climbs one level.
							currentDir = currentDir.getParentFile();

							String[] names = currentDir.list() == null ? new String[0] : currentDir.list();
							Arrays.sort(names);

							fileAdapter.clear();
							for (String name : names)
								fileAdapter.add(name);

							fileAdapter.notifyDataSetChanged();
							return true;
						} else {
							return false;
						}
					}
				})
				.show();
		return this;
	}

	public PickContent setListener(PickerListener listener) {
		this.listener = listener;
		return this;
	}

	public interface PickerListener {
		@DebugLog
		void filePicked(File file);
	}

	/**
	 * Puts directories before files and otherwise compares lower-cased names: folder "b" sorts
	 * before file "a.txt", and "Apple" sorts before "banana".
	 */
	Comparator<? super File> fileComparator = new Comparator<File>() {
		@Override public int compare(File lhs, File rhs) {
			if (lhs.isDirectory()) {
				if (rhs.isDirectory())
					return String.valueOf(lhs.getName().toLowerCase()).compareTo(rhs.getName().toLowerCase());
				else
					return -1;
			} else {
				if (rhs.isDirectory())
					return 1;
				else
					return String.valueOf(lhs.getName().toLowerCase()).compareTo(rhs.getName().toLowerCase());
			}
		}
	};
}
