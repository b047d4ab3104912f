/*
 * Syncs three fixed save files with Google Play Games snapshots and caches, per slot, the played
 * time, progress and data format version. Every service call uses await(), so each public method
 * blocks its caller. open() is the shared path: it opens a snapshot, resolves conflicts, validates
 * the result and, when reading, parses the description into the slot cache. save() writes the
 * bytes and commits that cached metadata, so the values from the setters or from the last read are
 * what gets uploaded. onConnected() must run before any save.
 */
package com.quavorio.lib;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class SaveGameSyncDevice { 
    /**
     * Used by every Snapshots call in this class and never replaced after construction.
     */
    private GoogleApiClient m_googleApiClient = null;
    private static final int DEFAULT_ERROR_CODE = -1;
    private static final int FILE_NOT_FOUND_ERROR_CODE = 1;
    /**
     * Stays -1 until onConnected() runs, and save() rejects any dataSize above it, so before that
     * call every save with a non-negative size fails.
     */
    private int m_maxDataSize = DEFAULT_ERROR_CODE;

    private static final String TAG = "SaveGameSyncDevice";
    /**
     * Must equal the number of file names that getSlotIndex maps, because it sizes m_slotMetadata
     * and the mapped indexes run from 0 to 2.
     */
    private static final int NUM_SLOTS = 3;

    /**
     * A value of -1 in any field means the slot has not yet been read from a snapshot or set
     * through a setter.
     */
    public class SlotMetadata {
        public long playTimeInMs = -1;
        public long progress = -1;
        public int dataFormatVersion = -1;

        SlotMetadata() {}
    }

    // Slot metadata, indexed by the slot index derived from the file name
    private SlotMetadata[] m_slotMetadata = new SlotMetadata[NUM_SLOTS];

    // identifiers used in the snapshot description
    final String PROGRESS_IDENTIFIER_STR = "Progress: ";
    final String VERSION_IDENTIFIER_STR = "Version: ";
    /**
     * The description always has the form "Progress: 42, Version: 3": progress comes first and
     * version second, and open() depends on that order when it parses.
     */
    final String IDENTIFIER_DELIMITER = ", ";

    /**
     * Fills every slot with default SlotMetadata up front, so the getters and setters never reach
     * a null array element.
     */
    public SaveGameSyncDevice(GoogleApiClient googleApiClient) {
        this.m_googleApiClient = googleApiClient;
        for (int i = 0; i < NUM_SLOTS; ++i) {
            m_slotMetadata[i] = new SlotMetadata();
        }
    }

    // Specific path to specific slot mapping.
    private int getSlotIndex(String saveFileName) {
        // Any name outside the three known files returns -1, and every caller checks for a
        // negative result before it indexes m_slotMetadata.
        int slotIndex = DEFAULT_ERROR_CODE;
        // A switch on a null String throws NullPointerException, so saveFileName must not be null.
        switch (saveFileName) {
        case "save01.dat":
            slotIndex = 0;
            break;
        case "save02.dat":
            slotIndex = 1;
            break;
        case "save03.dat":
            slotIndex = 2;
            break;
        default:
            Log.i(TAG, "No associated slot index for path: " + saveFileName);
            break;
        }
        
        return slotIndex;
    }
    
    /**
     * Returns an open, validated snapshot or null, and the caller must close a non-null result
     * with discardAndClose or commitAndClose. A write requests creation if the file is missing. A
     * read also refreshes the cached slot metadata from the snapshot description.
     */
    private Snapshot open(String saveFileName, boolean forReading) {
        Snapshots.OpenSnapshotResult openSnapshotResult = null;
        Snapshot resolvedSnapshot = null;

        final String operationIdentifier = forReading ? "read_op" : "write_op";

        // The DEFAULT_ERROR_CODE argument goes in as the conflict policy, and conflicts come back
        // as STATUS_SNAPSHOT_CONFLICT, which the branch below handles.
        openSnapshotResult = 
                Games.Snapshots.open(m_googleApiClient, saveFileName, !forReading, DEFAULT_ERROR_CODE).await();

        // This status is only logged. Control drops to the checks below with the snapshot from the
        // same result, and callers test getSnapshotContents() for null themselves.
        if (forReading && openSnapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
            Log.d(TAG, "Re-open to read (STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE): " + saveFileName);
        }
        else if (forReading && openSnapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) {
            Log.d(TAG, "File not found: " + saveFileName);
            return null;
        }
        else if (openSnapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
            Log.d(TAG, "open(): conflict detected during " + operationIdentifier);

            // If we are trying to save to a slot but a conflict is detected then
            // use the local device's contents to resolve, otherwise we lose the
            // current device drive contents since saving doesn't need the remote
            // data. If loading then we want to always use remote.

            Snapshot remoteSnapshot = openSnapshotResult.getSnapshot();
            Snapshot localSnapshot = openSnapshotResult.getConflictingSnapshot();
            Snapshot snapshotToUse = null;
            
            if (!forReading) {
                snapshotToUse = localSnapshot;

                Log.v(TAG, "Using local data to resolve conflict.");
            }
            else {
                snapshotToUse = remoteSnapshot;

                Log.v(TAG, "Using remote data to resolve conflict.");
            }

            if (snapshotToUse == null) {
                Log.e(TAG, "Snapshot to be used for conflict resolution is null!");
                return null;
            }

            // Overwrites openSnapshotResult, so the common checks after this branch work on the
            // resolved snapshot and not on the conflicting one.
            openSnapshotResult = Games.Snapshots.resolveConflict(m_googleApiClient, openSnapshotResult.getConflictId(), snapshotToUse).await();

            if (!openSnapshotResult.getStatus().isSuccess()) {
                Log.e(TAG, "open(): Error " + openSnapshotResult.getStatus().getStatusCode() + " while resolving conflict during " + operationIdentifier + ": " + openSnapshotResult.getStatus().getStatusMessage());            
                return null;
            }
        }
        else if (!openSnapshotResult.getStatus().isSuccess()) {
            Log.e(TAG, "Error " + openSnapshotResult.getStatus().getStatusCode() + " while opening '" + saveFileName + "': " + openSnapshotResult.getStatus().getStatusMessage());
            return null;
        }

        resolvedSnapshot = openSnapshotResult.getSnapshot();

        // Caller is responsible for closing the returned snapshot.

        if (resolvedSnapshot == null) {
            Log.e(TAG, "open(): snapshot null!");
            return null;
        }
        else if (!resolvedSnapshot.isDataValid()) {
            Log.e(TAG, "open(): snapshot data invalid!");
            Games.Snapshots.discardAndClose(m_googleApiClient, resolvedSnapshot);
            return null;
        }
        else if (resolvedSnapshot.getMetadata() == null) {
            Log.e(TAG, "open(): snapshot metadata null!");
            Games.Snapshots.discardAndClose(m_googleApiClient, resolvedSnapshot);
            return null;
        }

        // Computed for both modes but used only on the read path; save() has already validated the
        // name before it calls open().
        int slotIndex = getSlotIndex(saveFileName);
        if (forReading) { 
            // Populate the slot(s) metadata
            if (resolvedSnapshot.getMetadata().getDescription() == null) {
                Log.v(TAG, "Metadata description not found: " + saveFileName);
                Games.Snapshots.discardAndClose(m_googleApiClient, resolvedSnapshot);
                return null;
            }
            else if (!resolvedSnapshot.getMetadata().isDataValid()) {
                Log.e(TAG, "open(): snapshot metadata for slot " + slotIndex + " invalid!");
                Games.Snapshots.discardAndClose(m_googleApiClient, resolvedSnapshot);
                return null;
            }
    
            // A snapshot for an unknown file name is still returned to the caller, but no slot
            // cache entry is updated for it.
            if (slotIndex < 0) {
                // warning printed out already
                return resolvedSnapshot;
            }
    
            m_slotMetadata[slotIndex].playTimeInMs = resolvedSnapshot.getMetadata().getPlayedTime();
            String slotDescription = resolvedSnapshot.getMetadata().getDescription();
    
            if (slotDescription != null && !slotDescription.isEmpty()) {
                if (slotDescription.contains(PROGRESS_IDENTIFIER_STR)) {
                    // to strip the name, we get the 1st str of our comma delimited list and the string prefix from it
                    String progressStr;
                    // Example: "Progress: 42, Version: 3" splits into "Progress: 42" and "Version:
                    // 3", the prefix is removed, and 42 is parsed. A value that is not numeric
                    // throws NumberFormatException out of open().
                    progressStr = slotDescription.split(IDENTIFIER_DELIMITER)[0].replaceFirst(PROGRESS_IDENTIFIER_STR, "");
                    m_slotMetadata[slotIndex].progress = Long.parseLong(progressStr);
                }
                else {
                    Log.i(TAG, "No progress identifier found in description!\n");
                }
    
                if (slotDescription.contains(VERSION_IDENTIFIER_STR)) {
                    // to strip the name, we get the 2nd str of our comma delimited list and the string prefix from it
                    String versionStr;
                    // Reads the second item, so the version only parses when a delimiter comes
                    // before it. "Version: 3" on its own splits into a single element.
                    versionStr = slotDescription.split(IDENTIFIER_DELIMITER)[1].replaceFirst(VERSION_IDENTIFIER_STR, "");
                    m_slotMetadata[slotIndex].dataFormatVersion = Integer.parseInt(versionStr);
                }
                else {
                    Log.i(TAG, "No version identifier found in description!\n");
                }
            }
        }

        return resolvedSnapshot;
    }

    /**
     * Returns true whenever open() succeeds, even when the contents are unavailable, in which case
     * the snapshot is not closed. As a side effect it refreshes the slot metadata cache.
     */
    public boolean fileAvailable(String saveFileName) {
        Snapshot snapshot = open(saveFileName, true);
        if (snapshot == null) {
            return false;
        }

        if (snapshot.getSnapshotContents() != null) {
            Games.Snapshots.discardAndClose(m_googleApiClient, snapshot);
        }
        else {
            Log.v(TAG, "fileAvailable(): not closing as contents unavailable: " + saveFileName);
        }

        return true;
    }

    // Returns the value cached by the last open() for reading of this slot
    public long getSlotPlaytime(String saveFileName) {
        int slotIndex = getSlotIndex(saveFileName);
        if (slotIndex < 0) { // warning printed out already
            return DEFAULT_ERROR_CODE;
        }

        return m_slotMetadata[slotIndex].playTimeInMs;
    }

    public long getSlotProgress(String saveFileName) {
        int slotIndex = getSlotIndex(saveFileName);
        if (slotIndex < 0) { // warning printed out already
            return DEFAULT_ERROR_CODE;
        }

        return m_slotMetadata[slotIndex].progress;
    }

    public int getSlotVersion(String saveFileName) {
        int slotIndex = getSlotIndex(saveFileName);
        if (slotIndex < 0) { // warning printed out already
            return DEFAULT_ERROR_CODE;
        }

        return m_slotMetadata[slotIndex].dataFormatVersion;
    }

    /**
     * contentsSize[0] is the buffer capacity on entry and the number of bytes copied on return. It
     * is zeroed first so that every failure reports 0. Example: capacity 1024 with 300 bytes
     * stored copies 300 and returns true; 2000 bytes stored returns false with size 0.
     */
    public boolean load(byte[] contents, int[] contentsSize, String filename) {
        int bufferSize = contentsSize[0];
        contentsSize[0] = 0;

        Snapshot snapshot = open(filename, true);
        if (snapshot == null) {
            return false;
        }

        if (snapshot.getSnapshotContents() == null) {
            Log.i(TAG, "load(): contents unavailable!");
            Games.Snapshots.discardAndClose(m_googleApiClient, snapshot);
            return false;
        }

        byte[] remoteData = null;
        try {
            // Also runs open()'s read path, so the slot metadata cache is refreshed before the
            // bytes are copied.
            remoteData = snapshot.getSnapshotContents().readFully();
            int remoteDataSize = remoteData.length;
            if (remoteDataSize > bufferSize) {
                Log.e(TAG, "The supplied buffer is too small for savegame contents: " + remoteDataSize + " > " + bufferSize);
                Games.Snapshots.discardAndClose(m_googleApiClient, snapshot);
                return false;
            }

            int currentPosition = 0;
            System.arraycopy(remoteData, 0, contents, currentPosition, remoteDataSize);
            contentsSize[0] = remoteDataSize;
        }
        catch (IOException e) {
            Log.e(TAG, "IOException while reading Snapshot!");
            Games.Snapshots.discardAndClose(m_googleApiClient, snapshot);
            return false;
        }

        // Reading changes nothing, so the snapshot is discarded and not committed.
        Games.Snapshots.discardAndClose(m_googleApiClient, snapshot);
        return true;
    }

    /**
     * Must be called after the client connects and before any save; see m_maxDataSize.
     */
    public void onConnected() {
        // Asks the service for the largest payload one snapshot may hold. save() compares against
        // this value, so it must be called again after the client reconnects.
        m_maxDataSize = Games.Snapshots.getMaxDataSize(m_googleApiClient);
    }

    /**
     * The steps are: size check, slot check, open for writing (creating the file if missing, with
     * local data winning conflicts), write the bytes, then commit the cached metadata.
     */
    public boolean save(byte[] dataToSave, int dataSize, String filename) {
        // Only the first dataSize bytes of dataToSave are uploaded.
        if (dataSize > m_maxDataSize) {
            Log.i(TAG, "Savegame too large for uploading: " + dataSize + " > " + m_maxDataSize);
            return false;
        }

        // Checked before open(), so no snapshot is opened or created for an unknown file name.
        int slotIndex = getSlotIndex(filename);
        if (slotIndex < 0) { // warning printed out already
            return false;
        }

        Snapshot snapshot = open(filename, false);
        if (snapshot == null) {
            return false;
        }

        if (snapshot.getSnapshotContents() == null) {
            Log.i(TAG, "save(): contents unavailable!");
            Games.Snapshots.discardAndClose(m_googleApiClient, snapshot);
            return false;
        }

        // Arrays.copyOf trims the array to dataSize; a dataSize larger than the array pads with
        // zero bytes, and a negative one throws.
        snapshot.getSnapshotContents().writeBytes(Arrays.copyOf(dataToSave, dataSize));

        // Example: progress 42 and version 3 give "Progress: 42, Version: 3". A slot never set
        // gives "Progress: -1, Version: -1", which the read path parses back to -1.
        String slotDescription = PROGRESS_IDENTIFIER_STR + m_slotMetadata[slotIndex].progress +
                IDENTIFIER_DELIMITER + VERSION_IDENTIFIER_STR + m_slotMetadata[slotIndex].dataFormatVersion;

        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                                                            .setDescription(slotDescription)
                                                                            .setPlayedTimeMillis(m_slotMetadata[slotIndex].playTimeInMs)
                                                                            .build();

        // commitAndClose closes the snapshot whatever the outcome, so the failure branch below
        // does not discard it.
        final Snapshots.CommitSnapshotResult commitSnapshotResult = 
            Games.Snapshots.commitAndClose(m_googleApiClient, snapshot, metadataChange).await();

        if (!commitSnapshotResult.getStatus().isSuccess()) {
            Log.e(TAG, "Error " + commitSnapshotResult.getStatus().getStatusCode() + " while uploading '" + filename + "': " + commitSnapshotResult.getStatus().getStatusMessage());
            return false;
        }

        return true;
    }

    /**
     * The setters only change the cache. The value is uploaded on the next save() and is
     * overwritten if the slot is read through open() first.
     */
    public boolean setSlotPlaytime(String saveFileName, long value) {
        int slotIndex = getSlotIndex(saveFileName);
        if (slotIndex < 0) { // warning printed out already
            return false;
        }

        m_slotMetadata[slotIndex].playTimeInMs = value;
        return true;
    }

    public boolean setSlotProgress(String saveFileName, long value) {
        int slotIndex = getSlotIndex(saveFileName);
        if (slotIndex < 0) { // warning printed out already
            return false;
        }

        m_slotMetadata[slotIndex].progress = value;
        return true;
    }

    public boolean setSlotVersion(String saveFileName, int value) {
        int slotIndex = getSlotIndex(saveFileName);
        if (slotIndex < 0) { // warning printed out already
            return false;
        }

        m_slotMetadata[slotIndex].dataFormatVersion = value;
        return true;
    }

    /**
     * Forces a reload of the snapshot list from the server and waits at most millisecondsToBlock;
     * a timeout comes back as a failed status. The result only reports success and leaves the slot
     * metadata cache unchanged.
     */
    public boolean syncData(int millisecondsToBlock) {
        final Snapshots.LoadSnapshotsResult loadSnapshotsResult = 
                Games.Snapshots.load(m_googleApiClient, true).await(millisecondsToBlock, TimeUnit.MILLISECONDS);
        boolean success =  loadSnapshotsResult.getStatus().isSuccess();
        if (success) {
            // Only the status is needed; release the loaded snapshot buffer
            loadSnapshotsResult.release();
        }
        else {
            Log.v(TAG, "syncData(): Error " + loadSnapshotsResult.getStatus().getStatusCode() + " while loading: " + loadSnapshotsResult.getStatus().getStatusMessage());
        }
        
        return success;
    }
}
