// Stand-in for AndEngine GLES1 (not its source): the Engine's music manager; with no audio it holds nothing.
package org.anddev.andengine.audio.music;

public class MusicManager {
}
