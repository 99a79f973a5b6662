/*
 * Immutable holder for one row that EntryStore.getEntries builds; fields are set once and returned
 * as given, null included.
 */
package scanning;

/**
 * One stored log entry: the trackable's code, when it was saved (in seconds), the log type and the
 * user's note.
 */
public class LogEntry
{
    private final long timestamp;
    private final String code;
    private final String logType;
    private final String note;

    /**
     * The arguments follow the table's column order ts, tb, typ, ort.
     */
    public LogEntry(long timestamp, String code, String logType, String note)
    {
        this.timestamp = timestamp;
        this.code = code;
        this.logType = logType;
        this.note = note;
    }

    public long getTimestamp() { return timestamp; }

    public String getCode() { return code; }

    public String getLogType() { return logType; }

    public String getNote() { return note; }
}
