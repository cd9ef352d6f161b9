// Stand-in for AndEngine GLES1 (not its source): a node of the scene tree, as the engine and the harness see it.
package org.anddev.andengine.entity;

import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.modifier.IEntityModifier;

/**
 * Unlike AndEngine's IEntity, this one does not extend IUpdateHandler or declare drawing, so an
 * entity here has no reset and cannot be registered as an update handler.
 */
public interface IEntity {
	public float getX();
	public float getY();
	public void setPosition(float pX, float pY);
	public void setPosition(IEntity pOtherEntity);

	public float getRotation();
	public void setRotation(float pRotation);
	public float getRotationCenterX();
	public float getRotationCenterY();
	public void setRotationCenter(float pRotationCenterX, float pRotationCenterY);

	public float getScaleX();
	public float getScaleY();
	public void setScale(float pScale);
	public void setScale(float pScaleX, float pScaleY);
	public void setScaleX(float pScaleX);
	public void setScaleY(float pScaleY);
	public float getScaleCenterX();
	public float getScaleCenterY();
	public void setScaleCenter(float pScaleCenterX, float pScaleCenterY);

	public boolean isVisible();
	public void setVisible(boolean pVisible);
	public boolean isIgnoreUpdate();
	public void setIgnoreUpdate(boolean pIgnoreUpdate);

	public float getAlpha();
	public void setAlpha(float pAlpha);
	public float getRed();
	public float getGreen();
	public float getBlue();
	public void setColor(float pRed, float pGreen, float pBlue);

	public IEntity getParent();
	public void setParent(IEntity pParent);
	public int getChildCount();
	public IEntity getChild(int pIndex);
	public void attachChild(IEntity pEntity);
	public boolean detachChild(IEntity pEntity);

	public void registerEntityModifier(IEntityModifier pEntityModifier);
	public boolean unregisterEntityModifier(IEntityModifier pEntityModifier);
	public void clearEntityModifiers();
	public void registerUpdateHandler(IUpdateHandler pUpdateHandler);
	public boolean unregisterUpdateHandler(IUpdateHandler pUpdateHandler);

	public float[] convertLocalToSceneCoordinates(float pX, float pY);
	public float[] convertSceneToLocalCoordinates(float pX, float pY);

	public void onUpdate(float pSecondsElapsed);
}
