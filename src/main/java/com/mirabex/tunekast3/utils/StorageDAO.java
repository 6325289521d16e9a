package com.mirabex.tunekast3.utils;

import android.app.Application;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps serialized objects in files. The temp store lives in the cache folder under a key; the
 * data store keeps one object per class in the files folder.
 */
@Singleton
public class StorageDAO {

	@Inject
	private Application application;

	public void backupSerializableToTemp(String key, Serializable data) {
		write(new File(application.getCacheDir(), key), data);
	}

	/** Null when nothing is stored under the key or it cannot be read. */
	public Serializable restoreSerializableFromTemp(String key) {
		return read(new File(application.getCacheDir(), key));
	}

	public void storeData(Object data) {
		write(new File(application.getFilesDir(), data.getClass().getName()), (Serializable) data);
	}

	/** Null when no object of this class is stored. fromTemp reads the temp store instead. */
	public Object restoreDataWithParam(Class<?> dataClass, Boolean fromTemp) {
		return Boolean.TRUE.equals(fromTemp) ? restoreSerializableFromTemp(dataClass.getName())
				: read(new File(application.getFilesDir(), dataClass.getName()));
	}

	private synchronized void write(File file, Serializable data) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(data);
		} catch (Exception e) {
			LogFactory.get().e(StorageDAO.class, "Fail to store " + file, e);
		}
	}

	private synchronized Serializable read(File file) {
		if (!file.exists()) return null;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (Serializable) in.readObject();
		} catch (Exception e) {
			LogFactory.get().e(StorageDAO.class, "Fail to restore " + file, e);
			return null;
		}
	}
}
