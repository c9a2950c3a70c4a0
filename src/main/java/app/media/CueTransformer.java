package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import d0.w_2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import q0.n_2;

import y0.p0_2;

public final class CueTransformer implements Function {
    public final int kind;

    public CueTransformer(int i) {
        this.kind = i;
    }

    @Override
    public final Object apply(Object o) {
        switch (this.kind) {
            case 0:
                return ImmutableList.of(Integer.valueOf(((a1.g_2) o).c));
            case 1:
                n_2 audioSessionIdChange = (n_2) o;
                audioSessionIdChange.u();
                p0_2 state = audioSessionIdChange.K;
                state.getClass();
                CueTransformer transformer = new CueTransformer(2);
                return ImmutableList.copyOf(Lists.transform(state.b, transformer));
            case 2:
                w_2 group = (w_2) o;
                p0_2 unused = p0_2.d;
                return group.c;
            case 3:
                a2.c_2 item = (a2.c_2) o;
                Ordering ordering = b1.c_2.b;
                return item.b;
            case 4:
                // Restores the builder's fields from the bundle keys
                Bundle bundle = (Bundle) o;
                f0.a_2.a_3 builder = new f0.a_2.a_3();
                CharSequence charSequence = bundle.getCharSequence(f0.a_2.r);
                if (charSequence != null) {
                    builder.a = charSequence;
                    ArrayList<Bundle> parcelableArrayList = bundle.getParcelableArrayList(f0.a_2.s);
                    if (parcelableArrayList != null) {
                        Spannable spannableString = SpannableString.valueOf(charSequence);
                        for (Bundle spanBundle : parcelableArrayList) {
                            int start = spanBundle.getInt(f0.c_2.a);
                            int end = spanBundle.getInt(f0.c_2.b);
                            int flags = spanBundle.getInt(f0.c_2.c);
                            int spanType = spanBundle.getInt(f0.c_2.d, -1);
                            Bundle params = spanBundle.getBundle(f0.c_2.e);
                            if (spanType != 1) {
                                if (spanType != 2) {
                                    if (spanType == 3) {
                                        spannableString.setSpan(new f0.d_2(), start, end, flags);
                                    }
                                } else {
                                    params.getClass();
                                    spannableString.setSpan(new f0.f_2(params.getInt(f0.f_2.d), params.getInt(f0.f_2.e), params.getInt(f0.f_2.f)), start, end, flags);
                                }
                            } else {
                                params.getClass();
                                spannableString.setSpan(new f0.e_2(Objects.requireNonNull(params.getString(f0.e_2.c)), params.getInt(f0.e_2.d)), start, end, flags);
                            }
                        }
                        builder.a = spannableString;
                    }
                }
                Serializable serializable = bundle.getSerializable(f0.a_2.t);
                if (serializable != null) {
                    builder.c = (Layout.Alignment) serializable;
                }
                Serializable serializable2 = bundle.getSerializable(f0.a_2.u);
                if (serializable2 != null) {
                    builder.d = (Layout.Alignment) serializable2;
                }
                Bitmap bitmap = (Bitmap) bundle.getParcelable(f0.a_2.v);
                if (bitmap != null) {
                    builder.b = bitmap;
                } else {
                    byte[] byteArray = bundle.getByteArray(f0.a_2.w);
                    if (byteArray != null) {
                        builder.b = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                    }
                }
                if (bundle.containsKey(f0.a_2.x)) {
                    if (bundle.containsKey(f0.a_2.y)) {
                        float floatValue = bundle.getFloat(f0.a_2.x);
                        int intValue = bundle.getInt(f0.a_2.y);
                        builder.e = floatValue;
                        builder.f = intValue;
                    }
                }
                if (bundle.containsKey(f0.a_2.z)) {
                    builder.g = bundle.getInt(f0.a_2.z);
                }
                if (bundle.containsKey(f0.a_2.A)) {
                    builder.h = bundle.getFloat(f0.a_2.A);
                }
                if (bundle.containsKey(f0.a_2.B)) {
                    builder.i = bundle.getInt(f0.a_2.B);
                }
                if (bundle.containsKey(f0.a_2.D)) {
                    if (bundle.containsKey(f0.a_2.C)) {
                        float otherFloat = bundle.getFloat(f0.a_2.D);
                        int otherInt = bundle.getInt(f0.a_2.C);
                        builder.k = otherFloat;
                        builder.j = otherInt;
                    }
                }
                if (bundle.containsKey(f0.a_2.E)) {
                    builder.l = bundle.getFloat(f0.a_2.E);
                }
                if (bundle.containsKey(f0.a_2.F)) {
                    builder.m = bundle.getFloat(f0.a_2.F);
                }
                if (bundle.containsKey(f0.a_2.G)) {
                    builder.o = bundle.getInt(f0.a_2.G);
                    builder.n = true;
                }
                if (!bundle.getBoolean(f0.a_2.H, false)) {
                    builder.n = false;
                }
                if (bundle.containsKey(f0.a_2.I)) {
                    builder.p = bundle.getInt(f0.a_2.I);
                }
                if (bundle.containsKey(f0.a_2.J)) {
                    builder.q = bundle.getFloat(f0.a_2.J);
                }
                return builder.a();
            default:
                a2.c_2 timedItem = (a2.c_2) o;
                Ordering fallbackOrdering = a2.d_2.e;
                if (timedItem.b == -9223372036854775807L) {
                    return 0L;
                }
                return timedItem.b;
        }
    }
}
