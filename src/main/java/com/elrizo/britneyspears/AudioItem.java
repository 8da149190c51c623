/*
 * A plain holder for one playlist track; the activity uses location both as the audio cache's key
 * and as the fallback audio source.
 */
package com.elrizo.britneyspears;

/**
 * One track of a playlist: its title, its description and the URL of its audio.
 */
public class AudioItem {
    public String title;
    public String description;
    public String location;

    public AudioItem(String title, String description, String location) {
        this.title = title;
        this.description = description;
        this.location = location;
    }
}
