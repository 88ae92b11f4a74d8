/*
 * Callbacks that pass a selected mode position, a tab position and a submitted FeedBack to the
 * implementer.
 */
package net.torlevia.tcc;

import net.torlevia.tcc.model.FeedBack;

public interface FeedBackCallback {
	void onModeChanged(int selectedPosition);
	void onTabChanged(int position);
	void onFeedBackSubmitted(FeedBack feedBack);
}
