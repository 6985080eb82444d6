/*
 * A switch of the 3D scene that can tell whether any of its children is switched on, i.e.
 * whether it shows anything.
 */
package torrotor.renderer;

import java.util.BitSet;

import javax.media.j3d.Switch;

public class RxSwitch extends Switch {

	public RxSwitch(int whichChild) {
		super(whichChild);
		setCapability(ALLOW_SWITCH_READ);
		setCapability(ALLOW_CHILDREN_READ);
	}

	public RxSwitch(int whichChild, BitSet childMask) {
		super(whichChild, childMask);
		setCapability(ALLOW_SWITCH_READ);
		setCapability(ALLOW_CHILDREN_READ);
	}

	/** True when a child exists and is switched on. */
	public boolean hasVisibleChildren() {
		int n = numChildren();
		if (n == 0) {
			return false;
		}
		int which = getWhichChild();
		if (which == CHILD_ALL) {
			return true;
		}
		if (which == CHILD_NONE) {
			return false;
		}
		if (which == CHILD_MASK) {
			BitSet mask = getChildMask();
			int first = mask.nextSetBit(0);
			return first >= 0 && first < n;
		}
		return which >= 0 && which < n;
	}
}
