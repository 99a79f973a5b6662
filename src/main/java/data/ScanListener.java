/*
 * Callback through which ScanBroadcaster passes each scanned code's raw text.
 */
package data;

/**
 * Receives the text of each code that the detector found.
 */
public interface ScanListener
{
    void onScanned(String code);
}
