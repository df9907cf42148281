/*
 * Defines show, hide and key-code handling for subclasses to implement.
 */
package com.bellavia.mtv.app.core.common;

public abstract class CommonViewStub {
	public abstract void show();
	public abstract void hide();
	public abstract boolean onKeyEvent(int keyCode);
}
