/*
 * Writer contract: bound to an output stream and state sender, it takes sendables through offer,
 * writes through write (which returns a boolean), takes typed options and closes.
 */
package com.allatix.core.iocore.interfaces;

import java.io.OutputStream;

public interface IWriter<T extends IIOCoreOptions> {
    void initialize(OutputStream outputStream,IStateSender stateSender);
    boolean write() throws RuntimeException;
    void offer(ISendable sendable);
    void close();
    void setOption(T options);
}
