/*
 * Marks an ISendable as a pulse; it adds nothing beyond parse.
 */
package com.allatix.core.iocore.interfaces;

public interface IPulseSendable extends ISendable{
}
