/*
 * Two lookup tables that map old numeric ids and string keys to newly assigned ids. Unknown keys
 * and null strings read back as 0, so an id of 0 cannot be told apart from a missing entry.
 */
package com.privino.migratorlib;

import java.util.HashMap;

public class IdTrans {
	private HashMap<Long, Long> idMap = new HashMap<Long, Long>();
	private HashMap<String, Long> strMap = new HashMap<String, Long>();

	public void clear() {
		idMap.clear();
		strMap.clear();
	}

	public void setByOldId(long oldId, long newId) {
		idMap.put(oldId, newId);
	}

	public void setByStr(String str, long newId) {
		if (str == null) {
			return;
		}
		strMap.put(str, newId);
	}

	public long getByOldId(long oldId) {
		Long newId = idMap.get(oldId);
		return newId == null ? 0l : newId;
	}

	public long getByStr(String str) {
		if (str == null) {
			return 0;
		}
		Long newId = strMap.get(str);
		return newId == null ? 0l : newId;
	}
}
