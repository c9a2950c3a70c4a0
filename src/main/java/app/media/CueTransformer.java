/*
 * Adapts objects by kind as a Guava Function. Kind 0 wraps a ChunkSampleStream's primary track
 * type in a one-element list, kind 2 reads a TrackGroup's type, and every other kind rebuilds a
 * Cue from a Bundle.
 */
package app.media;

import android.os.Bundle;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.chunk.ChunkSampleStream;
import com.google.android.exoplayer2.text.Cue;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

public final class CueTransformer implements Function {
    public final int kind;

    public CueTransformer(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object o) {
        switch (this.kind) {
            case 0:
                return ImmutableList.of(Integer.valueOf(((ChunkSampleStream) o).primaryTrackType));
            case 2:
                return ((TrackGroup) o).type;
            default:
                // Kind 4: restores the cue from its bundle
                return Cue.CREATOR.fromBundle((Bundle) o);
        }
    }
}
