/*
 * Keeps ToolBarInfo entries in lists keyed by a (mainID, subID) pair, and the keys keep their
 * insertion order. Every public method synchronizes on the instance, so adds, lookups and removals
 * from different threads run one at a time. Callers register entries with addToolbarInfo and then
 * read either one pair's entries or a merged list sorted by IDs. Each read returns a new
 * LinkedList, so changing the returned list leaves the stored lists as they are, although the
 * entries themselves are shared.
 */
package belsatec.ui;

import java.util.Comparator;
import java.util.LinkedList;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.LinkedMap;

// ===========================================================================
//
// ToolBarInfoCollection
//
// A collection of toolbars, ordered by toolbar constant
//
// ===========================================================================
public class ToolBarInfoCollection {

	// 
	// main function of the collection: get hold of toolbar list 
	//

	private LinkedMap<MultiKey<Integer>, LinkedList<ToolBarInfo>> m_SubToolBars = 
		new LinkedMap<MultiKey<Integer>, LinkedList<ToolBarInfo>>();

	//
	// collection API
	//
	
	public synchronized void addToolbarInfo(int mainID, int subID, ToolBarInfo tbi) {

		// MultiKey compares its components by equality, so a key built again from the same two IDs
		// finds the same list.
		MultiKey<Integer> mk = new MultiKey<Integer>(mainID, subID);

		LinkedList<ToolBarInfo> toolbars = m_SubToolBars.get(mk);

		// The first add for a pair creates its list; the list stays in the map even after all of
		// its entries are removed.
		if(toolbars == null) {
			toolbars = new LinkedList<ToolBarInfo>();
			m_SubToolBars.put(mk, toolbars); 
		}

		// remove any toolbar info using the same IDs
		// before adding the current one to avoid duplicates
		ToolBarInfo remove = null;
		// The loop compares the stored entries' own mainID and subID fields with the arguments and
		// drops only the first match, so the newest entry always ends up last in the list.
		for(ToolBarInfo tbic : toolbars) {
			if(tbic.mainID == mainID && tbic.subID == subID) {
				remove = tbic;
				break;
			}
		}
		if(remove != null) {
			toolbars.remove(remove);
		}

		toolbars.add(tbi);
	}
	
	public synchronized LinkedList<ToolBarInfo> getToolbarInfos() {
		// Passing -1 for both IDs falls into the branch that merges every list and sorts the
		// result.
		return getToolbarInfos(-1, -1);
	}
	
	public synchronized LinkedList<ToolBarInfo> getToolbarInfos(int mainID, int subID) {

		LinkedList<ToolBarInfo> tbiList = new LinkedList<ToolBarInfo>();
		
		// Only an exact pair gives an exact lookup, and its entries come back in stored order
		// without sorting.
		if(mainID >= 0 && subID >= 0) {
			
			// caller wants a particular toolbar: mainID and subID both must be >= 0
			
			LinkedList<ToolBarInfo> tmpList = m_SubToolBars.get(new MultiKey(mainID, subID));
			
			if(tmpList != null) {
				tbiList.addAll(tmpList);
			}
		}
		else {		
			// collect all toolbars (mainID < 0) or all subtoolbars belonging to mainID
			
			m_SubToolBars.entrySet().stream().filter((e) -> {
				// A negative mainID accepts every key; otherwise only the key's first component is
				// checked and subID is ignored, so (3, -1) returns all lists stored under main ID
				// 3.
				if(mainID < 0)return true;
				else return e.getKey().getKey(0) == mainID;
			}).
				map((e) -> e.getValue()).
				forEach(tbiList::addAll);			

			// sort by main ID, then by sub ID
			
			tbiList.sort(new Comparator<ToolBarInfo>() {
				@Override
				public int compare(ToolBarInfo o1, ToolBarInfo o2) {
					// Entries are ordered by mainID, then by subID, and List.sort is stable, so
					// equal pairs keep their merge order.
					if(o1.mainID == o2.mainID) return o1.subID - o2.subID;
					else return o1.mainID - o2.mainID;
				}
			});
		}
		
		return tbiList;
	}

	public synchronized void remove(ToolBarInfo tbi) {

		int mainID = tbi.mainID;
		int subID = tbi.subID;

		// The list is found from the entry's own ID fields, and LinkedList.remove drops the first
		// element that is equal to tbi.
		LinkedList<ToolBarInfo> tbis = m_SubToolBars.get(new MultiKey(mainID, subID));

		if(tbis == null)return;

		tbis.remove(tbi);
	}	
}
