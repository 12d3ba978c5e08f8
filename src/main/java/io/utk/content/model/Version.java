/*
 * Describes one uploaded version of a content item: its id, code, name, checksum, changelog, size
 * and upload time, plus the owning Content. equals and hashCode cover every field.
 * VersionComparator orders versions by upload time.
 */
package io.utk.content.model;

import io.utk.util.Helper;

import java.io.Serializable;
import java.util.Comparator;

public class Version implements Serializable {
	private Content content;
	private long versionId;
	private long versionCode;
	private String versionName;
	private String md5;
	private String changelog;
	private long size;
	private long uploaded;

	public Version(Content content, long versionId, long versionCode, String versionName, String md5, String changelog, long size, long uploaded) {
		this.content = content;
		this.versionId = versionId;
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.md5 = md5;
		this.changelog = changelog;
		this.size = size;
		this.uploaded = uploaded;
	}

	public long getVersionId() {
		return versionId;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getChangelog() {
		return changelog;
	}

	public long getSize() {
		return size;
	}

	public long getTimeUploaded() {
		return uploaded;
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares. The content's share comes from
		// Content.hashCode, which covers only type, id and creator uid, the same fields
		// Content.equals checks.
		int result = content != null ? content.hashCode() : 0;
		result = 31 * result + (int) (versionId ^ (versionId >>> 32));
		result = 31 * result + (int) (versionCode ^ (versionCode >>> 32));
		result = 31 * result + (versionName != null ? versionName.hashCode() : 0);
		result = 31 * result + (md5 != null ? md5.hashCode() : 0);
		result = 31 * result + (changelog != null ? changelog.hashCode() : 0);
		result = 31 * result + (int) (size ^ (size >>> 32));
		result = 31 * result + (int) (uploaded ^ (uploaded >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Version version = (Version) o;
		if (versionId != version.versionId) return false;
		if (versionCode != version.versionCode) return false;
		if (size != version.size) return false;
		if (uploaded != version.uploaded) return false;
		if (versionName != null ? !versionName.equals(version.versionName) : version.versionName != null) return false;
		if (md5 != null ? !md5.equals(version.md5) : version.md5 != null) return false;
		if (changelog != null ? !changelog.equals(version.changelog) : version.changelog != null) return false;
		// Content equality compares only type, id and creator uid, so versions whose content
		// differs just in rating or name can still be equal.
		return content != null ? content.equals(version.content) : version.content == null;
	}

	@Override
	public String toString() {
		return "Version{" +
				"content=" + content +
				", versionId=" + versionId +
				", versionCode=" + versionCode +
				", versionName='" + versionName + '\'' +
				", md5='" + md5 + '\'' +
				", changelog='" + changelog + '\'' +
				", size=" + size +
				", uploaded=" + uploaded +
				'}';
	}

	// newest upload first
	public static class VersionComparator implements Comparator<Version> {
		@Override
		public int compare(Version o1, Version o2) {
			// Passing o2 before o1 reverses the order Helper.compare gives for upload times.
			return Helper.compare(o2.getTimeUploaded(), o1.getTimeUploaded());
		}
	}
}
