/*
 * Holds one track's path, title, description and type in final fields, so an item passed to the
 * loader or the info handlers can't change after it is made.
 */
package com.draratro.djnofinasiaremix.offline;

/**
 * One track of a playlist: where it is played from and how it is shown.
 */
public class AudioItem {
    public final String path;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
