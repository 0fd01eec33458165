/*
 * Maps single inotify event bits to their names. getMask turns a combined event mask into a string
 * of those names joined by |.
 */
package cn.mitavo.jhf.gws.rateanalysis.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of the inotify event mask bits.
 * 
 */
public final class INotifyUtils {

	private static final Map<Integer, String> MASKS = new HashMap<Integer, String>();

	static {
		/* User-space events */
		MASKS.put(0x00000001, "IN_ACCESS");
		MASKS.put(0x00000002, "IN_MODIFY");
		MASKS.put(0x00000004, "IN_ATTRIB");
		MASKS.put(0x00000008, "IN_CLOSE_WRITE");
		MASKS.put(0x00000010, "IN_CLOSE_NOWRITE");
		MASKS.put(0x00000020, "IN_OPEN");
		MASKS.put(0x00000040, "IN_MOVED_FROM");
		MASKS.put(0x00000080, "IN_MOVED_TO");
		MASKS.put(0x00000100, "IN_CREATE");
		MASKS.put(0x00000200, "IN_DELETE");
		MASKS.put(0x00000400, "IN_DELETE_SELF");
		MASKS.put(0x00000800, "IN_MOVE_SELF");
		/* Events sent by the kernel */
		MASKS.put(0x00002000, "IN_UNMOUNT");
		MASKS.put(0x00004000, "IN_Q_OVERFLOW");
		MASKS.put(0x00008000, "IN_IGNORED");
		/* Special flags */
		MASKS.put(0x01000000, "IN_ONLYDIR");
		MASKS.put(0x02000000, "IN_DONT_FOLLOW");
		MASKS.put(0x20000000, "IN_MASK_ADD");
		MASKS.put(0x40000000, "IN_ISDIR");
		// 0x80000000 is a negative int literal, which still matches when the top bit of mask is
		// set.
		MASKS.put(0x80000000, "IN_ONESHOT");
	}

	/**
	 * 通过二进制的方式获取是否有事件发生
	 * 
	 * @param mask
	 * @return
	 */
	public static String getMask(final int mask) {
		StringBuilder sb = new StringBuilder();
		// Names follow the HashMap's key order, not bit order, so 0x00000003 yields IN_ACCESS and
		// IN_MODIFY joined by | in either order. A mask of 0, or one holding only unmapped bits,
		// yields an empty string.
		for (Integer m : MASKS.keySet()) {
			if ((mask & m) != 0) {
				if (sb.length() > 0) {
					sb.append("|");
				}
				sb.append(MASKS.get(m));
			}
		}
		return sb.toString();
	}
}
