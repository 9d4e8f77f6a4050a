/*
 * Reads tags from a region of an asset file on an AsyncTask background thread and hands the
 * resulting Metadata to a listener. doInBackground wraps its first parameter and calls
 * extractMetadata, which points the retriever at the descriptor's offset and length and builds
 * Metadata from several keys; a null descriptor or a runtime failure yields Metadata.empty().
 * Cancelling drops the listener, and onPostExecute also checks isCancelled, so a cancelled load
 * delivers nothing.
 */
package com.garvario.hakim2016;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.FileDescriptor;

/**
 * Loads metadata tags in a thread.
 *
 */
public final class MetadataLoader extends AsyncTask implements TrackInfoLoader {

    private MetadataListener listener;

    public MetadataLoader(final MetadataListener listener) {
        this.listener = listener;
    }

    /**
     * Expects an AssetFileDescriptor, alone or as the first element of an array.
     */
    @Override
    protected final Object doInBackground(final Object[] params) {
        // params needs at least one element, an AssetFileDescriptor or null; any other type fails
        // the cast.
        return extractMetadata(new AssetFileDescriptor[] { (AssetFileDescriptor) params[0] });
    }

    @Override
    protected final void onCancelled() {
        // Clearing the listener lets the cancelled task drop its reference to it.
        listener = null;
    }

    @Override
    protected final void onPostExecute(final Object result) {
        final Metadata metadata = (Metadata) result;
        if (!isCancelled() && listener != null) listener.onMetadataLoaded(metadata);
    }

    private static Metadata extractMetadata(final AssetFileDescriptor[] fileDescriptorArray) {
        final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        if (fileDescriptorArray[0] != null) {
            try {
                final FileDescriptor fileDescriptor = fileDescriptorArray[0].getFileDescriptor();
                final long startOffset = fileDescriptorArray[0].getStartOffset();
                final long length = fileDescriptorArray[0].getLength();
                mediaMetadataRetriever.setDataSource(fileDescriptor, startOffset, length);
                // The artist comes from the first artist key when that is non-null, otherwise from
                // the alternate key; the other fields take whatever the retriever returns,
                // possibly null.
                return new MetadataBuilder().title(mediaMetadataRetriever.extractMetadata(7))
                        .artist(mediaMetadataRetriever.extractMetadata(2) != null ? mediaMetadataRetriever.extractMetadata(2) : mediaMetadataRetriever.extractMetadata(13))
                        .album(mediaMetadataRetriever.extractMetadata(1))
                        .year(mediaMetadataRetriever.extractMetadata(8))
                        .duration(mediaMetadataRetriever.extractMetadata(9))
                        .genre(mediaMetadataRetriever.extractMetadata(6))
                        .build();
            } catch (final IllegalArgumentException e) {
                // Caught exceptions are printed, and control falls through to the empty result
                // once the retriever is released.
                e.printStackTrace();
            } catch (final RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    // release runs on success and on failure, so the retriever is freed even when
                    // setDataSource throws.
                    mediaMetadataRetriever.release();
                } catch (final java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for a null descriptor or after a caught exception.
        return Metadata.empty();
    }
}
