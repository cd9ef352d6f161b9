/*
 * Plain holder for a level group's id, name, lock type and completed-level count, plus a texture
 * region assigned after construction.
 */
package com.dranolia.dranolia;

import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class LevelGroup {

    public int id;
    public int lockType;
    /**
     * levelsDone is not set by the constructor, so it starts at 0.
     */
    public int levelsDone;
    public String name;

    private TextureRegion mTextureRegion;

    public LevelGroup(int pId, String pName, int pLockType) {
        this.id = pId;
        this.name = pName;
        this.lockType = pLockType;
    }

    public void setTextureRegion(TextureRegion pTextureRegion) {
        this.mTextureRegion = pTextureRegion;
    }

    public TextureRegion getTextureRegion() {
        return mTextureRegion;
    }
}
