package app.media;

import android.net.Uri;

import com.google.common.collect.ImmutableMap;

import g0.a0_2;

import i0.i_2;

import java.util.Collections;

import o0.j;

import s4.a_2;

/**
 *
 * Builds the request for a segment, resolving its URI against the given base
 */
public final class ManifestMediaBuilder
{
    public static i_2 buildMediaItem(j manifest, String baseUri, o0.i_2 segment, int i, ImmutableMap emptyMap) {
        Collections.emptyMap();
        Uri uri = a0_2.d(baseUri, segment.c);
        long start = segment.a;
        long length = segment.b;
        String key = manifest.a();
        if(key == null){
            Uri resolved = a0_2.d(manifest.b.get(0).a, segment.c);

            key = resolved.toString();
        }

        a_2.I(uri, "The uri must be set.");
        return new i_2(uri, 0, 1, null, emptyMap, start, length, key, i, null);

    }
}
