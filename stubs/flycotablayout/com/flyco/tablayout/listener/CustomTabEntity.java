/*
 * Stand-in for the FlycoTabLayout library (com.flyco.tablayout), which no registry reachable here
 * serves: one tab of a CommonTabLayout.
 */
package com.flyco.tablayout.listener;

public interface CustomTabEntity {
    String getTabTitle();

    int getTabSelectedIcon();

    int getTabUnselectedIcon();
}
