/*
 * Base of the database records that take part in synchronizing data between sites. Each record
 * has a primary key, a history ID, a status, the change IDs of the local and the master site and
 * the ID it had at the site that created it; isContentEqual compares what a record holds, leaving
 * out these bookkeeping fields as each record type decides.
 */
package ralradex.types;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

public abstract class SyncObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** True when the record changed since it was last stored or marked clean. */
	public abstract boolean isDirty();

	public abstract void setClean();

	public abstract int getPrimaryKey();

	public abstract void setPrimaryKey(int id);

	public abstract int getHistoryID();

	public abstract void setHistoryID(int id);

	public abstract int getStatus();

	public abstract void setStatus(int status);

	public abstract int getLocalChangeID();

	public abstract void setLocalChangeID(int id);

	public abstract int getMasterChangeID();

	public abstract void setMasterChangeID(int id);

	public abstract int getOriginalLocalID();

	public abstract void setOriginalLocalID(int id);

	/**
	 * True when obj is a record of the same kind holding the same content.
	 */
	public abstract boolean isContentEqual(SyncObject obj);

	/**
	 * True when both collections hold records of equal content in the same order (isContentEqual
	 * for SyncObjects, equals for anything else); two null collections are equal, a null and a
	 * non-null one are not.
	 */
	public static boolean compareCollections(Collection<?> a, Collection<?> b)
	{
		if (a == null || b == null)
			return a == b;
		if (a.size() != b.size())
			return false;
		Iterator<?> ia = a.iterator();
		Iterator<?> ib = b.iterator();
		while (ia.hasNext())
		{
			Object x = ia.next();
			Object y = ib.next();
			if (x == null || y == null)
			{
				if (x != y)
					return false;
			}
			else if (x instanceof SyncObject && y instanceof SyncObject)
			{
				if (!((SyncObject) x).isContentEqual((SyncObject) y))
					return false;
			}
			else if (!x.equals(y))
				return false;
		}
		return true;
	}
}
