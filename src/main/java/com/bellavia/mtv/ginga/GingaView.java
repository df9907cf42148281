/*
 * Contract for main-frame elements: view-type code, z-order, teardown.
 */
package com.bellavia.mtv.ginga;

interface GingaView {
	public int getViewType();
	public int getZIndex();
	public void destroy();
}
