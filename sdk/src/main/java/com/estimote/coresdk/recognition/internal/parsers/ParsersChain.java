/*
 * Sends each scan record to every registered parser in insertion order. The LinkedHashSet keeps
 * that order and ignores duplicate registrations. Each parse result is discarded, so every parser
 * sees every record.
 */
package com.estimote.coresdk.recognition.internal.parsers;

import java.util.LinkedHashSet;
import java.util.Set;

public class ParsersChain {

    private Set<Parser> parsers;

    public ParsersChain(int initialSize) {
        this.parsers = new LinkedHashSet<>(initialSize);
    }

    public void addParser(Parser parser) {
        parsers.add(parser);
    }

    public void process(UnparsedScanRecord scanResult) {
        for (Parser parser : parsers) {
            parser.parse(scanResult);
        }
    }

    public boolean removeParser(Parser parser) {
        return parsers.remove(parser);
    }

    public int size() {
        return parsers.size();
    }

}
