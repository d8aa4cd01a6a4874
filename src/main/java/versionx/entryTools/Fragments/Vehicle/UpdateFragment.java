package versionx.entryTools.Fragments.Vehicle;

/**
 * Implemented by the pages that take a scanned or NFC-read code from their host activity.
 */
public interface UpdateFragment {
    void upDate(String code);
}
