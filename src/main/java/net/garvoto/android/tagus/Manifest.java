package net.garvoto.android.tagus;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.garvoto.android.tagus.permission.C2D_MESSAGE";
    }
}
