/*
 * Carries toolbar presses to a tab, and carries the tab's busy or idle reports back; by default
 * toolbarStatus ignores them.
 */
package EvriVex;

/**
 * A tab's link to the main window's toolbar. toolbarAction(EvriVex.REFRESH) is Refresh, toolbarAction(EvriVex.SAVE) is Save.
 * toolbarStatus: 0 idle, 1 busy (buttons off), 2 busy cursor, (3, action, 1) that action's button off.
 */
public interface ComboTabListener {
	void toolbarAction(int actionType);

	default void toolbarStatus(int... status) {}
}
