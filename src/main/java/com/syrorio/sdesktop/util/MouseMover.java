package com.syrorio.sdesktop.util;

import com.syrorio.utils.ScreenUtil;

/**
 * The Windows helper process that grabs the screen when the direct grab fails (Windows 8 and
 * above). The helper is not part of this project, so there is none: getStaticMouseMover() is
 * null and grabs keep their own path.
 */
public abstract class MouseMover implements ScreenUtil
{
	/**
	 * Always null, so callers must handle null and grab by their own path.
	 */
	public static MouseMover getStaticMouseMover()
	{
		return null;
	}
}
