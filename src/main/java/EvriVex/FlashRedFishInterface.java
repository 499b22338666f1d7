/*
 * Callback through which a flash control reports text messages and numbered states to its panel.
 */
package EvriVex;

/**
 * Progress of a firmware flash. States: 1 running, 0 no request body, 2 login check failed,
 * 4 no such image file, 7 finished.
 */
public interface FlashRedFishInterface {
	void updateMessage(String message);

	void updateState(int state);
}
