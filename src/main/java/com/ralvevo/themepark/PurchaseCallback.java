/*
 * Ends the manager on either outcome: an error posts a finish task to the UI thread, while
 * completion first sets result -1 with a product_id extra and then finishes.
 */
package com.ralvevo.themepark;

import android.content.Intent;

import com.cynetix.lguiab.ResultCallback;

final class PurchaseCallback implements ResultCallback
{
	final LGUplusManager manager;
	
	PurchaseCallback(LGUplusManager m)
	{
		manager = m;
	}
	
	@Override
	public final void onError()
	{
		manager.runOnUiThread(new FinishActivityTask(this));
	}

	@Override
	public final void onComplete()
	{
		Intent data = new Intent();
		data.putExtra("product_id", manager.productId);
		final int SUCCESS = -1;
		manager.setResult(SUCCESS, data);
		manager.finish();
	}
}
