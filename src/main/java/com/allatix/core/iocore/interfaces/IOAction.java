/*
 * Names three I/O event actions as strings: pulse request, read complete and write complete.
 */
package com.allatix.core.iocore.interfaces;

public interface IOAction {
  String ACTION_PULSE_REQUEST = "action_pulse_request";
  String ACTION_READ_COMPLETE = "action_read_complete";
  String ACTION_WRITE_COMPLETE = "action_write_complete";
}
