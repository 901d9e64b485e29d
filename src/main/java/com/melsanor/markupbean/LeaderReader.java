/*
 * Declares the single call that reads a leader's data from a converted input stream for a given
 * markup version.
 */
package com.melsanor.markupbean;

import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

interface LeaderReader {

    void readLeader(ConvertedInputStream stream, int markupVersion) throws IOException;
}
