/*
 * Callback through which IPMIDateTimeControl reports each stage of reading and saving, as a status
 * code.
 */
package EvriVex;

/**
 * Progress of IPMIDateTimeControl: 1 reading, 0 read ok (obj = NTPAttributes), 2 read failed,
 * 4 saving (obj = remaining count or null), 5 saved, 3 finished, 6 save failed, 7 no privilege.
 */
public interface DateTimeInterface {
	void updateStatus(int status, Object obj);
}
