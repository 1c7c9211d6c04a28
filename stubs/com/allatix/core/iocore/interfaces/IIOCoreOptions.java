// Stand-in for the vendored socket-client library's IIOCoreOptions (not in the first commit):
// only the type bound of IReader and IWriter, so it declares no methods.
package com.allatix.core.iocore.interfaces;

public interface IIOCoreOptions {
}
