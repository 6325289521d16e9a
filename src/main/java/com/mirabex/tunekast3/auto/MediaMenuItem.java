/*
 * A serializable node of the car menu tree, built through chained setters that return this and
 * stored whole, tags and children included. A media id joins type and id as "type:id"; decodeId
 * splits it at the first colon, so the id part may itself contain colons, such as a URL.
 * findWithId searches the tree depth first by media id, and createMetadata turns an item into the
 * MediaMetadata the car UI shows.
 */
package com.mirabex.tunekast3.auto;

import android.media.MediaMetadata;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One entry of the car menu tree. Its media id is "type:id"; the type tells what selecting it does.
 */
public class MediaMenuItem implements Serializable {
	/**
	 * Fixed, so a stored tree is matched to this class by this number alone.
	 */
	private static final long serialVersionUID = 1L;

	private String title;
	private String subTitle;
	private String id;
	private int type;
	private String iconUrl;
	private String imageUrl;
	private String audioUrl;
	/**
	 * The order of insertion is the order shown; isSubMenu depends only on whether this list is
	 * empty.
	 */
	private ArrayList<MediaMenuItem> children = new ArrayList<MediaMenuItem>();
	/**
	 * Keys are ints and values Serializable, so the map serializes along with the item; AutoHelper
	 * stores TAG_LAST_UPDATE as a Long.
	 */
	private HashMap<Integer, Serializable> tags = new HashMap<Integer, Serializable>();

	public static String createId(int type, String name) {
		// For example createId(62, "abc") gives "62:abc"; a null name gives "62:null".
		return type + ":" + name;
	}

	/** Splits a media id at its first ':' into type and id; null when it is not such an id. */
	public static Pair<Integer, String> decodeId(String mediaId) {
		if (mediaId == null) return null;
		int split = mediaId.indexOf(':');
		if (split <= 0) return null;
		try {
			return new Pair<Integer, String>(Integer.parseInt(mediaId.substring(0, split)), mediaId.substring(split + 1));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String getMediaId() {
		return createId(type, id);
	}

	public void setFromMediaId(String mediaId) {
		Pair<Integer, String> pair = decodeId(mediaId);
		// An id that does not decode leaves the item unchanged.
		if (pair != null) {
			type = pair.getLeftValue();
			id = pair.getRightValue();
		}
	}

	/** This item or the first descendant, depth first, with the media id; null when none. */
	public MediaMenuItem findWithId(String mediaId) {
		// getMediaId never returns null, so a null mediaId simply matches nothing.
		if (getMediaId().equals(mediaId)) return this;
		for (MediaMenuItem child : children) {
			// Depth first: a match anywhere in an earlier child's subtree wins over a later
			// sibling.
			MediaMenuItem found = child.findWithId(mediaId);
			if (found != null) return found;
		}
		return null;
	}

	public boolean isSubMenu() {
		return !children.isEmpty();
	}

	public MediaMenuItem title(String title) {
		this.title = title;
		return this;
	}

	public MediaMenuItem subTitle(String subTitle) {
		this.subTitle = subTitle;
		return this;
	}

	public MediaMenuItem id(String id) {
		this.id = id;
		return this;
	}

	public MediaMenuItem type(int type) {
		this.type = type;
		return this;
	}

	public Serializable getTag(int key) {
		return tags.get(key);
	}

	/** The tag, or the default as a Long when there is none. */
	public Serializable getTag(int key, long defaultValue) {
		// The default is boxed as a Long; a key stored with a null value returns null, not the
		// default.
		return tags.containsKey(key) ? tags.get(key) : Long.valueOf(defaultValue);
	}

	public boolean hasTag(int key) {
		return tags.containsKey(key);
	}

	public void putTag(int key, Serializable value) {
		tags.put(key, value);
	}

	public MediaMetadata createMetadata() {
		return createMetadata(true);
	}

	/** Title, subtitle, media id and icon; with art, the image as album art too. */
	public MediaMetadata createMetadata(boolean withArt) {
		MediaMetadata.Builder builder = new MediaMetadata.Builder()
				.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, getMediaId())
				.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title);
		// Empty or null subtitle, icon and image are left out rather than stored as empty strings.
		if (!TextUtils.isEmpty(subTitle)) builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, subTitle);
		if (!TextUtils.isEmpty(iconUrl)) builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, iconUrl);
		if (withArt && !TextUtils.isEmpty(imageUrl)) builder.putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, imageUrl);
		return builder.build();
	}

	public void addSubItem(MediaMenuItem item) {
		children.add(item);
	}

	public ArrayList<MediaMenuItem> getSubItems() {
		// Returns the live list, so a caller's changes alter the tree itself.
		return children;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	@Override
	public String toString() {
		// For example "MediaMenuItem{62:abc, Title, 0 sub items}".
		return "MediaMenuItem{" + getMediaId() + ", " + title + ", " + children.size() + " sub items}";
	}
}
