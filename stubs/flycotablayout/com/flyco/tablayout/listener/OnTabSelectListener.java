/*
 * Stand-in for the FlycoTabLayout library (com.flyco.tablayout), which no registry reachable here
 * serves: told when a tab is clicked.
 */
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {
    /** Another tab was clicked and is now the current one. */
    void onTabSelect(int position);

    /** The current tab was clicked again. */
    void onTabReselect(int position);
}
