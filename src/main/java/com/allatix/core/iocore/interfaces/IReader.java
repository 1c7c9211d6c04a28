/*
 * Reader contract: initialize with an input stream and state sender, then read, set typed options
 * or close.
 */
package com.allatix.core.iocore.interfaces;

import java.io.InputStream;

public interface IReader<T extends IIOCoreOptions>{
    void initialize(InputStream inputStream,IStateSender sender);

    void read() throws RuntimeException;

    void close();

    void setOption(T options);
}
