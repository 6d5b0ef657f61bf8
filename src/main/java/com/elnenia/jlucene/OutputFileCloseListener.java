package com.elnenia.jlucene;

/**
 * Internal interface used to propagate the close event of InMemoryIndexOutput files.
 */
interface OutputFileCloseListener {
  /**
   * Called once an output closes, with its full contents; the implementer publishes them under
   * that name.
   */
  void outputFileClosed(String name, ChunkedByteArray data);
}
