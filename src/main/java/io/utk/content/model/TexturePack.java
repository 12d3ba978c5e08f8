/*
 * Models a texture pack as content with fixed type 6 and installs a zipped resource pack into the
 * game's resource pack directory. installTexturePack picks a fresh target folder and checks that
 * every zip entry stays inside it before extracting. It then lifts the contents out of a single
 * wrapping folder and hands the folder to ResourcePackUtils to set the pack name and move the pack
 * to the top.
 */
package io.utk.content.model;

import hugo.weaving.DebugLog;

import io.utk.tools.creator.texturepack.util.ResourcePackUtils;
import io.utk.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.UnzipParameters;

import org.json.JSONException;

public class TexturePack extends Content {
	private int resolution;
	private String version;
	private String forVersion;
	private int progress;

	public TexturePack(long id, String name, String creatorName, long creatorUid, int creatorRank, String description, String videoId, int resolution, String version, String forVersion, int progress, long views, int downloads, int rating, int featured, int status, boolean liked, long created, long updated, List<Integer> tags, List<String> screenshots) {
		super(6, id, name, creatorName, creatorUid, creatorRank, description, videoId, views, downloads, rating, featured, status, liked, created, updated, tags, screenshots, null);
		this.resolution = resolution;
		this.version = version;
		this.forVersion = forVersion;
		this.progress = progress;
	}

	@DebugLog
	public static void installTexturePack(File zipFile) throws ZipException, IOException, JSONException {
		// Every ".zip" in the file name is removed, so "pack.zip" gives folder "pack". If that
		// folder already exists, "-" and the current time in milliseconds are appended instead.
		File root = new File(ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY, zipFile.getName().replace(".zip", ""));
		if (root.exists())
			root = new File(ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY, zipFile.getName().replace(".zip", "") + "-" + System.currentTimeMillis());

		root.mkdirs();

		ZipFile packToInstall = new ZipFile(zipFile);
		if (packToInstall.isValidZipFile() && !packToInstall.isEncrypted()) {
			// All entries are checked before extraction starts, so one entry that resolves outside
			// root aborts the install before anything is extracted.
			for (Object header : packToInstall.getFileHeaders()) {
				String entryName = ((FileHeader) header).getFileName();
				if (!isInsideDirectory(root, new File(root, entryName)))
					throw new ZipException("Can't extract resource zip because entry " + entryName + " lies outside the pack directory");
			}

			UnzipParameters parameters = new UnzipParameters();
			parameters.setIgnoreAllFileAttributes(true);
			packToInstall.extractAll(root.getAbsolutePath(), parameters);
		} else {
			throw new ZipException("Can't extract resource zip because isValid: " + packToInstall.isValidZipFile()
					+ " and isEncrypted: " + packToInstall.isEncrypted());
		}

		// a pack wrapped in a single folder gets its contents moved up
		if (root.listFiles().length == 1 && root.listFiles()[0].isDirectory()) {
			for (File f : root.listFiles()[0].listFiles()) {
				String from = f.getAbsolutePath();
				String to = new File(root, f.getName()).getAbsolutePath();

				LogUtils.logv(TexturePack.class, "Moving " + from + " to " + to);
				// A failed rename is simply not logged as a success, and the loop moves on to the
				// next entry.
				if (f.renameTo(new File(root, f.getName()))) {
					LogUtils.logv(TexturePack.class, "Moving succeeded");
				}
			}
		}

		// The folder name becomes the pack name, including any timestamp suffix.
		ResourcePackUtils.setNameInResourcesJson(root, root.getName());

		ResourcePackUtils.moveResourceToTop(root);
	}

	private static boolean isInsideDirectory(File directory, File target) throws IOException {
		// Canonical paths resolve "." and ".." segments, so an entry such as "../x" resolves
		// outside the directory and fails the check.
		String directoryPath = directory.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// Appending the separator keeps a sibling such as "/packs/foo2" from matching root
		// "/packs/foo".
		return targetPath.equals(directoryPath) || targetPath.startsWith(directoryPath + File.separator);
	}

	public int getResolution() {
		return resolution;
	}

	public String getTargetVersion() {
		return forVersion;
	}

	public int getProgress() {
		return progress;
	}

	@Override
	public String toString() {
		return "TexturePack{" +
				"resolution=" + resolution +
				", forVersion='" + forVersion + '\'' +
				", version='" + version + '\'' +
				", progress=" + progress +
				"} " + super.toString();
	}
}
