/*
 * Runnable that calls finish on the owner's manager; PurchaseCallback.onError posts it through
 * runOnUiThread.
 */
package com.ralvevo.themepark;

final class FinishActivityTask implements Runnable
{
	final PurchaseCallback owner;
	
	FinishActivityTask(PurchaseCallback owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.manager.finish();
	}
}
