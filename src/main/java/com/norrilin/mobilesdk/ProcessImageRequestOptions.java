package com.norrilin.mobilesdk;

/**
 * Options of a processing request, shared by all callers. The field names are the query names the
 * processing service reads; norrilinCardType is 0 driver's licence, 1 medical card, 2 passport,
 * 3 facial match.
 */
public class ProcessImageRequestOptions {
    /**
     * One instance for every caller. Fields keep their last value until someone sets them again.
     */
    private static ProcessImageRequestOptions instance;

    public boolean autoDetectState;
    public int stateID;
    public boolean reformatImage;
    public int reformatImageColor;
    public int DPI;
    public boolean cropImage;
    public boolean faceDetec;
    public boolean signDetec;
    public int iRegion;
    public int norrilinCardType;

    private ProcessImageRequestOptions() {
    }

    /**
     * synchronized covers only the creation. Reads and writes of the public fields have no
     * locking.
     */
    public static synchronized ProcessImageRequestOptions getInstance() {
        if (instance == null) {
            instance = new ProcessImageRequestOptions();
        }
        return instance;
    }
}
