package com.jalvedex.web;

import com.jalvedex.Papaya;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends photos to the server (command 71) and routes the upload results (71 replies) to the
 * delegates that sent them. An upload is named "hashCode-uploadId", hashCode being the sender's
 * identity hash; a result with a plain numeric id is told to every delegate.
 */
public class PotpPhotoUploadHelper {

    public interface Delegate {
        /** photoID is the server's id of the stored photo, 0 when it gives none. */
        void onImageUploaded(int uploadID, int photoID);

        void onImageUploadFailed(int uploadID);
    }

    /**
     * Guarded by the class lock. Callbacks run on a snapshot() copy, outside the lock, so a
     * delegate may register or unregister while it is being called.
     */
    private static final List<Delegate> delegates = new ArrayList<Delegate>();

    private PotpPhotoUploadHelper() {
    }

    public static synchronized void register(Delegate delegate) {
        // A delegate is listed at most once, so repeated uploads do not multiply its callbacks.
        if (!delegates.contains(delegate))
            delegates.add(delegate);
    }

    public static synchronized void unregister(Delegate delegate) {
        delegates.remove(delegate);
    }

    /** Uploads JPEG data for the delegate, which gets the result under uploadID. */
    public static void upload(Delegate delegate, int uploadID, byte[] jpeg) {
        // Registered before sending so the reply can find it by hash. It stays listed until
        // unregister or clear.
        register(delegate);
        Papaya.send(71, System.identityHashCode(delegate) + "-" + uploadID, jpeg, "jpg");
    }

    public static void onImageUploaded(int uploadID, int photoID) {
        // A plain-id result reaches every delegate, so each must ignore upload ids it did not
        // send.
        for (Delegate d : snapshot())
            d.onImageUploaded(uploadID, photoID);
    }

    public static void onImageUploadFailed(int uploadID) {
        for (Delegate d : snapshot())
            d.onImageUploadFailed(uploadID);
    }

    public static void fireImageUploaded(int hashCode, int uploadID, int photoID) {
        Delegate d = find(hashCode);
        // A result for a delegate that is no longer registered is dropped.
        if (d != null)
            d.onImageUploaded(uploadID, photoID);
    }

    public static void fireImageUploadFailed(int hashCode, int uploadID) {
        Delegate d = find(hashCode);
        if (d != null)
            d.onImageUploadFailed(uploadID);
    }

    public static synchronized void clear() {
        delegates.clear();
    }

    private static synchronized Delegate find(int hashCode) {
        // Identity hashes are not unique; the first listed match is taken.
        for (Delegate d : delegates)
            if (System.identityHashCode(d) == hashCode)
                return d;
        return null;
    }

    private static synchronized List<Delegate> snapshot() {
        return new ArrayList<Delegate>(delegates);
    }
}
