package ru.evvavo.yogapractika;

/**
 * The permission name is the package name plus ".permission.C2D_MESSAGE".
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission key to prevent third-party application from receiving broadcast C2D_MESSAGES
         */
        public static final String C2D_MESSAGE = "ru.evvavo.yogapractika.permission.C2D_MESSAGE";
    }
}
