/*
 * Abstract source of the directory where a named photo album is stored.
 */
package com.telvavex.platt;

import java.io.File;

abstract class AlbumStorageDirFactory {
    public abstract File getAlbumStorageDir(String albumName);
}
