/*
 * Copies and strips EXIF metadata on android.media.ExifInterface objects by reaching into its
 * private fields mAttributes and mExifByteOrder with reflection. getField and getFieldObject
 * return null on failure, and every caller treats null as "do nothing". If the platform class
 * lacks those fields, copyExif and removeLocationTags quietly skip their work. saveExif opens the
 * target file, copies the source attributes into it, optionally removes location and time tags,
 * then writes the result with saveAttributes.
 */
package jp.co.telvezo.smartfield.util;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteOrder;
import java.util.HashMap;

public class ExifUtils {
	
	/**
	 * getDeclaredField finds only fields declared on the object's own class, not inherited ones;
	 * setAccessible allows private fields to be read and written.
	 */
	private static Field getField(Object o, String name) {
		Field field = null;
		try {
			Class<?> cls = o.getClass();
			field = cls.getDeclaredField(name);
			field.setAccessible(true);
		} catch (NoSuchFieldException e) {
		}
		return field;
	}
	
	private static Object getFieldObject(Object o, Field field) {
		Object obj = null;
		try {
			obj = field.get(o);
		} catch (IllegalAccessException e) {
		}
		return obj;
	}
	
	/**
	 * Returns the per-IFD attribute maps behind the ExifInterface. These are the object's own
	 * maps, so changing them changes the object directly, and saveAttributes writes the changes
	 * out.
	 */
	private static HashMap[] getAttributeMapArray(ExifInterface exif) {
		Field mAttributesField = getField(exif, "mAttributes");
		if (mAttributesField == null) return null;
		
		// mAttributes : HashMap<String, String>[]
		Object o = getFieldObject(exif, mAttributesField);
		if (o == null) return null;

		Class<?> cls = o.getClass();
		if (!cls.isArray()) return null;
		
		// cast mAttributes to HashMap[]
		HashMap[] array = (HashMap[]) o;
		
		return array;
	}
	
	private static ByteOrder getByteOrder(ExifInterface exif) {
		Field byteOrderField = getField(exif, "mExifByteOrder");
		if (byteOrderField == null) return null;
		
		Object o = getFieldObject(exif, byteOrderField);
		if (o == null) return null;

		if (o instanceof ByteOrder) {
			ByteOrder order = (ByteOrder) o;
			return order;
		}
		
		return null;
	}
	
	private static void setByteOrder(ExifInterface exif, ByteOrder byteOrder) {
		Field byteOrderField = getField(exif, "mExifByteOrder");
		if (byteOrderField == null) return;
		
		try {
			byteOrderField.set(exif, byteOrder);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * exif to exif
	 * @param srcExif
	 * @param destExif
	 */
	public static void copyExif(ExifInterface srcExif, ExifInterface destExif) {
		if (srcExif == null || destExif == null) return;
		
		// record width, height, rotation
		int width = destExif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
		int height = destExif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
		int orientation = srcExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

		// get exif attributes
		HashMap[] srcAttrArray = getAttributeMapArray(srcExif);
		HashMap[] destAttrArray = getAttributeMapArray(destExif);
		if (srcAttrArray == null || destAttrArray == null) return;
		
		// set byte order
		setByteOrder(destExif, getByteOrder(srcExif));
		
		// copy exif attributes
		int dims = Math.min(srcAttrArray.length, destAttrArray.length);
		for (int i = 0; i < dims; i++) {
			destAttrArray[i].clear();
			destAttrArray[i].putAll(srcAttrArray[i]);
		}
		
		// revert width, height, rotation
		destExif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, width == 0 ? null : Integer.toString(width));
		destExif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, height == 0 ? null : Integer.toString(height));
		destExif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation == 0 ? null : Integer.toString(orientation));
		
		// clear thumbnail tags
		destExif.setAttribute(ExifInterface.TAG_THUMBNAIL_IMAGE_WIDTH, null);
		destExif.setAttribute(ExifInterface.TAG_THUMBNAIL_IMAGE_LENGTH, null);
		destExif.setAttribute("ThumbnailImage", null);
	}
	
	public static void removeTags(ExifInterface exif, String[] tags) {
		if (exif == null) return;
		for (String tag : tags) {
			// A null value removes the tag; exif may be null and returns early, but tags must be a
			// non-null array.
			exif.setAttribute(tag, null);
		}
	}
	
	public static void removeLocationTags(ExifInterface exif) {
		if (exif == null) return;
		HashMap[] attrs = getAttributeMapArray(exif);
		// index 2 holds the GPS IFD attributes
		if (attrs != null && attrs.length >= 3) {
			attrs[2].clear();
		}
	}
	
	/**
	 * Main date, sub-second and GPS date and time tags, all removed together by removeTimeTags.
	 */
	private static final String[] sTimeTags = new String[] {
		ExifInterface.TAG_DATETIME,
		ExifInterface.TAG_SUBSEC_TIME,
		ExifInterface.TAG_GPS_DATESTAMP,
		ExifInterface.TAG_GPS_TIMESTAMP,
		ExifInterface.TAG_DATETIME_ORIGINAL,
		ExifInterface.TAG_SUBSEC_TIME_ORIGINAL,
		ExifInterface.TAG_DATETIME_DIGITIZED,
		ExifInterface.TAG_SUBSEC_TIME_DIGITIZED,
	};
	
	public static void removeTimeTags(ExifInterface exif) {
		removeTags(exif, sTimeTags);
	}
	
	/**
	 * copy exif to file
	 * @param file
	 * @param srcExif
	 * @return
	 */
	public static boolean saveExif(File file, ExifInterface srcExif) {
		return saveExif(file, srcExif, false, false);
	}
	
	/**
	 * Returns false for a null source or for any IOException from opening or saving. The removals
	 * run after the copy, so they act on the copied attributes.
	 */
	public static boolean saveExif(File file, ExifInterface srcExif, boolean removeLocation, boolean removeTime) {
		if (srcExif == null) return false;
		
		try {
			ExifInterface destExif = new ExifInterface(file.getAbsolutePath());
			copyExif(srcExif, destExif);
			if (removeLocation) {
				removeLocationTags(destExif);
			}
			if (removeTime) {
				removeTimeTags(destExif);
			}
			destExif.saveAttributes();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
