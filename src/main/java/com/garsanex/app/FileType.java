/*
 * Lists the six categories a file entry can fall into, with folders as their own kind.
 */
package com.garsanex.app;

enum FileType {
    IMAGE, AUDIO, VIDEO, DOCUMENT, FILE, FOLDER
}
