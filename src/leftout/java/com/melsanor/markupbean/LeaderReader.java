/*
 * Reads leader data from a converted stream for a given file list version.
 */
package com.melsanor.markupbean;

import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

interface LeaderReader
{
    public void readLeader(ConvertedInputStream in, int fileListVersion) throws IOException;
}
