// Stand-in for AndEngine GLES1 (not its source): the Engine's sound manager; with no audio it holds nothing.
package org.anddev.andengine.audio.sound;

public class SoundManager {
}
