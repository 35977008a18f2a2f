/*
 * One media-overlay pairing of an audio clip, held as a CueEntry, with a TextReference, together
 * with its page index, hash and text offsets; the constructor fills both parts so neither is null.
 */
package com.syrevan.epub_desktop;

public class Parallel extends Activatable
{
    String parId;
    String type;
    public int pageIndex;
    public String hash;
    public int parallelIndex;
    public int startOffset;
    public int endOffset;
    CueEntry audio;
    TextReference text;
    
    public Parallel() {
        this.parId = new String();
        this.type = new String();
        this.audio = new CueEntry();
        this.text = new TextReference();
    }
    
    public boolean isEqual(final Parallel parallel) {
        // Only the audio clip's begin and end millis and its clipSource are compared; text, page
        // and offsets are ignored.
        return this.audio.beginMillis == parallel.audio.beginMillis && this.audio.endMillis == parallel.audio.endMillis && this.audio.clipSource == parallel.audio.clipSource;
    }
    
    @Override
    final boolean isActive() {
        // A Parallel always reports itself as inactive, whatever its fields hold.
        return false;
    }
    
    public void print() {
        // Writes the ids, paths, times and page index to one log line through CueEntry.log under
        // the tag "EPub".
        CueEntry.log("EPub", "Parallel id:" + this.parId + "    type:" + this.type + "Audio id:" + this.audio.clipId + "   path:" + this.audio.clipPath + "   clipBegin:" + this.audio.beginTime + "   clipEnd:" + this.audio.endTime + "   msBegin" + this.audio.beginMillis + "   msEnd" + this.audio.endMillis + "   " + "Text id:" + this.text.id + "   source:" + this.text.source + "    pageIndex:" + this.pageIndex);
    }
}
