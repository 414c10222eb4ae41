/*
 * Builds the choice list of look-and-feels. It starts with a "default" entry, then the installed
 * UIManager entries, then extra ones found once in the libs folder (and on a Mac through a Quaqua
 * lookup) and cached in _others.
 */
package com.solnolix.ide.ui.swing;

import com.solnolix.config.SystemConfig;
import com.solnolix.ui.common.ListProvider;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.util.ClassUtils;
import com.solnolix.util.KeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

public class LookAndFeelListProvider implements ListProvider {
	/**
	 * Null until the first getList call; after that it holds the discovered extras and is reused.
	 */
	private List<KeyValue> _others = null;

	public List<KeyValue> getList() {
		UIManager.LookAndFeelInfo[] lookAndFeelInfos = UIManager
				.getInstalledLookAndFeels();

		List<KeyValue> list = new ArrayList<KeyValue>();

		list.add(new KeyValue("default", "Default"));

		// Discovery runs only on the first call; later calls reuse the cache even when it is
		// empty.
		if (_others == null) {
			_others = new ArrayList<KeyValue>();

			// Scans the libs path for LookAndFeel subclasses, passing ".laf" as a filter argument;
			// a null result just means no extras.
			List<Class<?>> others = ClassUtils.getClassesInPackageInFolder(SystemConfig.instance().getLibsPath(), null,
					null, LookAndFeel.class, new HashMap<>(),
					".laf");

			if (others != null) {
				for (Class<?> clazz : others) {
					addLaf(clazz);
				}
			}

			if (Utils.isMac()) {
				try {
					// Utils.callStatic returns the class name by reflection; a null result is
					// dropped in addLaf, and any throwable is logged.
					addLaf(Utils.callStatic("ch.randelshofer.quaqua.QuaquaManager",
							"getLookAndFeelClassName", new Object[0]));
				} catch (Throwable ex) {
					Logger.log(0, this,
							UiResource.CANNOT_CREATE_LOOK_AND_FEEL.getValue(), ex);
				}
			}
		}

		for (UIManager.LookAndFeelInfo info : lookAndFeelInfos) {
			list.add(new KeyValue(info.getClassName(), info.getName()));
		}

		for (KeyValue laf : _others) {
			// Relies on KeyValue equality to skip extras already listed by UIManager.
			if (!list.contains(laf))
				list.add(laf);
		}

		return list;
	}

	private void addLaf(Object object) {
		Class<?> clazz = null;

		if (object == null) {
			return;
		}

		try {
			// Accepts a class name or a Class, instantiates it to read its display name, and logs
			// and skips any class that fails.
			clazz = (object instanceof String) ? Class.forName(object
					.toString()) : (Class) object;

			if (clazz == null)
				return;

			LookAndFeel laf = (LookAndFeel) clazz.newInstance();

			KeyValue obj = new KeyValue(clazz.getName(), laf.getName());

			if (!_others.contains(obj))
				_others.add(obj);
		} catch (Throwable ex) {
			Logger.log(0, this,
					UiResource.CANNOT_CREATE_LOOK_AND_FEEL.getValue(), ex);
		}
	}
}
