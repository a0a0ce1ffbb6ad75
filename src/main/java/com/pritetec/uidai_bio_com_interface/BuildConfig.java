package com.pritetec.uidai_bio_com_interface;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
