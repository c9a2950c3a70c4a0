package app.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import com.google.gson.internal.$Gson$Types;

public class TypeToken2<T> {

    public final Type type;
    public final Class<? super T> rawType;
    public final int hash;

    /**
     * Must be called through a subclass that fixes T, since the type argument is read from the
     * generic superclass.
     */
    public TypeToken2() {
        Type superclass = getClass().getGenericSuperclass();
        if (superclass instanceof Class<?>) {  // subclass was declared without a type argument
            throw new RuntimeException("Missing type parameter.");
        }

        ParameterizedType p = (ParameterizedType) superclass;
        // Canonicalized so that tokens built from equivalent Type objects compare equal.
        this.type = $Gson$Types.canonicalize(p.getActualTypeArguments()[0]);
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        // Cached once because the type never changes after construction.
        this.hash = this.type.hashCode();
    }

    /**
     * Constructs a type token for the given type.
     */
    public TypeToken2(Type type) {
        // Fails with NullPointerException right away when type is null.
        type.getClass();
        this.type = $Gson$Types.canonicalize(type);
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        this.hash = this.type.hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        // Two tokens are equal when their types match, whichever constructor or subclass built
        // them.
        return o instanceof TypeToken2
                && $Gson$Types.equals(type, ((TypeToken2<?>) o).type);
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final String toString() {
        return $Gson$Types.typeToString(type);
    }

}
