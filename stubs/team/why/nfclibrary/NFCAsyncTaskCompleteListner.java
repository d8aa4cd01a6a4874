package team.why.nfclibrary;

/**
 * Stand-in for the NFC library's callback (library not served anywhere): receives the text read
 * from a tag, or null when the tag holds none. Called on the main thread.
 */
public interface NFCAsyncTaskCompleteListner {

    void readNFCData(String data);
}
