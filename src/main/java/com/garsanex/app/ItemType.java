/*
 * Kinds of list entry: file, folder, their selected forms, and header.
 */
package com.garsanex.app;

enum ItemType {
    FILE,
    FOLDER,
    SELECTED_FILE,
    SELECTED_FOLDER,
    HEADER
}
