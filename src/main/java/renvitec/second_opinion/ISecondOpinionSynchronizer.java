/*
 * Declares two callbacks: counting down a latch by an int, and registering an image's error.
 */
package renvitec.second_opinion;

import sellemex.types.CImage;

public interface ISecondOpinionSynchronizer {
	
	void countDownTheLatch(int i);

	void registerSecondOpinionError(CImage imgData);
}
